// Stand-in for mybatis-scala's sessions (no registry here serves mybatis-scala). It holds only what
// CMDao calls and hands the work on to org.mybatis:mybatis.
package org.mybatis.scala.session

import org.apache.ibatis.session.{SqlSession, SqlSessionFactory}

class Session(val sqlSession: SqlSession)

class PersistenceContext(factory: SqlSessionFactory) {
  /**
   * Runs f in a session that is closed afterwards without a commit.
   */
  def readOnly[A](f: Session => A): A = {
    val sqlSession = factory.openSession()
    try f(new Session(sqlSession)) finally sqlSession.close()
  }
}
