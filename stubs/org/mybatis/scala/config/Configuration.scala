// Stand-in for mybatis-scala's configuration (no registry here serves mybatis-scala). It holds only
// what CMDao calls and hands the work on to org.mybatis:mybatis.
package org.mybatis.scala.config

import org.apache.ibatis.builder.xml.XMLConfigBuilder
import org.apache.ibatis.io.Resources
import org.apache.ibatis.session.SqlSessionFactoryBuilder
import org.mybatis.scala.mapping.SelectListBy
import org.mybatis.scala.session.PersistenceContext

/**
 * The MyBatis XML configuration read from the classpath, for the named environment.
 */
case class Configuration(path: String, env: String) {
  private val configuration = new XMLConfigBuilder(Resources.getResourceAsReader(path), env).parse()

  def +=(statement: SelectListBy[_, _]): Unit = statement.register(configuration)

  def createPersistenceContext: PersistenceContext =
    new PersistenceContext(new SqlSessionFactoryBuilder().build(configuration))
}
