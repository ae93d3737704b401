/*
 * Every method of MXServer throws instead of doing work. The static getMXServer fails with
 * IllegalStateException, and the instance methods for sets, properties, the system user and the
 * date throw UnsupportedOperationException.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MXServer
{
  /**
   * Always fails here; tests are expected to mock this method.
   */

  public static MXServer getMXServer() throws RemoteException
  {
    // No instance is ever returned, so the instance methods below are reachable only if this
    // method is replaced.
    throw new IllegalStateException("No Maximo server in unit tests — use MaximoFake (fake.mxserver row) which mocks MXServer.getMXServer()");
  }

  public MboSetRemote getMboSet(String name, UserInfo userInfo)
      throws MXException, RemoteException
  {
    throw new UnsupportedOperationException();
  }

  public String getProperty(String name)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * gets the System UserInfo.
   */
  public UserInfo getSystemUserInfo() throws MXException, RemoteException
  {
    throw new UnsupportedOperationException();
  }
  
  /** gets the system date */
  public Date getDate()
  {
    throw new UnsupportedOperationException();
  }
}
