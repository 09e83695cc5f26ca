// Stand-in for mybatis-scala's mapping (no registry here serves mybatis-scala). It holds only what
// CMDao calls and hands the work on to org.mybatis:mybatis.
package org.mybatis.scala.mapping

import org.apache.ibatis.mapping.{MappedStatement, ResultFlag, ResultMapping, SqlCommandType, ResultMap => IbatisResultMap}
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver
import org.apache.ibatis.session.{Configuration => IbatisConfiguration}
import org.mybatis.scala.session.Session

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

/**
 * The Java type of a column: T[Int] is int, T[Integer] is java.lang.Integer.
 */
class T[X](val javaType: Class[_])

object T {
  def apply[X](implicit tag: ClassTag[X]): T[X] = new T[X](tag.runtimeClass)
}

/**
 * Constructor arguments of R, in the order of the calls to arg.
 */
class ResultMap[R](implicit tag: ClassTag[R]) {
  private val args = ListBuffer.empty[(String, Class[_])]

  def arg(column: String, javaType: T[_]): Unit = args += column -> javaType.javaType

  private[mapping] def build(configuration: IbatisConfiguration, id: String): IbatisResultMap = {
    val mappings = args.map { case (column, javaType) =>
      new ResultMapping.Builder(configuration, null, column, javaType)
        .flags(List(ResultFlag.CONSTRUCTOR).asJava).build()
    }
    new IbatisResultMap.Builder(configuration, id, tag.runtimeClass, mappings.asJava).build()
  }
}

/**
 * A select that takes a parameter of type P and returns a list of R, its SQL given by xsql.
 */
abstract class SelectListBy[P, R] {
  def xsql: scala.xml.Elem

  var resultMap: ResultMap[R] = _

  private val id = getClass.getName

  private[scala] def register(configuration: IbatisConfiguration): Unit = {
    val script = s"<script>${xsql.child.mkString}</script>"
    val sqlSource = new XMLLanguageDriver().createSqlSource(configuration, script, classOf[Object])
    val statement = new MappedStatement.Builder(configuration, id, sqlSource, SqlCommandType.SELECT)
      .resultMaps(List(resultMap.build(configuration, id + "-result")).asJava)
      .build()
    configuration.addMappedStatement(statement)
  }

  def apply(param: P)(implicit session: Session): Seq[R] =
    session.sqlSession.selectList[R](id, param).asScala.toList
}
