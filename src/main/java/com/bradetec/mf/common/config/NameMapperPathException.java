/*
 * Unchecked exception that carries, besides its message, a logical path and a mapper object, both
 * returned unchanged by its getters.
 */
package com.bradetec.mf.common.config;

public class NameMapperPathException extends RuntimeException {

  public NameMapperPathException(String message, String logicalPath, Object mapperObject) {
    super(message);
    m_logicalPath = logicalPath;
    m_mapperObject = mapperObject;
  }

  public String getLogicalPath() {
    return m_logicalPath;
  }

  public Object getMapperPathObject() {
    return m_mapperObject;
  }

  String m_logicalPath;
  Object m_mapperObject;
}
