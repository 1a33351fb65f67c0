package jrun.security.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * A user of jrun-users.xml: a user name and its password; each change syncs right away.
 */
public class UserMetaData extends DescriptionMetaData {

  private String userName;
  private String password;

  public UserMetaData() {
  }

  /**
   * Sets the fields without calling sync, unlike the setters.
   */
  public UserMetaData(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
    // Calls sync after every change, so the change is carried on at once rather than at some later
    // save.
    sync();
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
    sync();
  }
}
