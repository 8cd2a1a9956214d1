/*
 * Mutable bean that, like its parent, is created empty and filled through setters; every added
 * field starts null, and none of them is required or checked here.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

/**
 * Adds the refunded invoice and the payee's name and address.
 */
public class RefundByCheckRequestDto extends CheckRequestDto {
  /**
   * The refunded invoice is identified by its number string, not by a database id.
   */
  private String invoiceNumber;
  private String title;
  private String lastName;
  private String firstName;
  private String street;
  private String city;
  /**
   * Kept as a String, so leading zeros are not lost.
   */
  private String zipCode;

  /**
   * Implicitly calls the parent's no-arg constructor, so the inherited fields also start null.
   */
  public RefundByCheckRequestDto() {}

  public String getInvoiceNumber() {
    return invoiceNumber;
  }

  public void setInvoiceNumber(String invoiceNumber) {
    this.invoiceNumber = invoiceNumber;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getStreet() {
    return street;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getZipCode() {
    return zipCode;
  }

  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }
}
