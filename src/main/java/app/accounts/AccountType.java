/*
 * Account kinds whose label is the text stored in the accounts table's type column.
 */
package app.accounts;

public enum AccountType {
  OTP("OTP"),

  AuthID("AuthID"),

  Authenticator("Authenticator");

  public final String label;

  AccountType(String label) {
    this.label = label;
  }
}
