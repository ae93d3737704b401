package psdi.security;

import java.io.Serializable;

/**
 * This class holds the user information.
 */

public class UserInfo implements Serializable
{
  /**
   * no-args constructor.
   */
  public UserInfo()
  {
  }
  /**
   * gets the user name.
   */
  public String getUserName()
  {
    // Always returns null, as every getter in this class does, so callers must cope with a null
    // user name.
    return null;
  }
  
  /**
   * gets the person this user is associated with.
   */
  public String getPersonId()
  {
    return null;
  }
  
  /**
   * gets the default org this user is associated with.
   */
  public String getInsertOrg()
  {
    return null;
  }

  /**
   * gets the default site this user is associated with.
   */
  public String getInsertSite()
  {
    return null;
  }
  
  /**
   * returns the language code associated with this user.
   */
  public String getLangCode()
  {
      // Null here too, not a default language.
      return null;
  }
}
