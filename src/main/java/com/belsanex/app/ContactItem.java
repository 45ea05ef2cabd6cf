/*
 * Holds one contact's name, phone list and default phone, returning the default phone without a
 * +967 or 00967 prefix and the phones as comma-joined text.
 */
package com.belsanex.app;

public class ContactItem {

    public String getContactName() {
        return contactName;
    }

    private String contactName;
    private String defaultPhone;
    private String[] contactPhones;

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setDefaultPhone(String defaultPhone) {
        this.defaultPhone = defaultPhone;
    }

    public String getDefaultPhone() {
        // Strips only the first matching prefix: "+9671234" and "009671234" both give "1234";
        // defaultPhone must not be null.
        if(defaultPhone.startsWith("+967"))
            return defaultPhone.substring(4,defaultPhone.length());
        else if(defaultPhone.startsWith("00967"))
            return defaultPhone.substring(5,defaultPhone.length());
        else
            return defaultPhone;
    }

    public String[] getContactPhones() {
        return contactPhones;
    }
    public String getContactPhonesText(){
        // Joins non-null, non-empty entries with commas and drops the trailing one: {"1", "", "2"}
        // gives "1,2", and an array with no usable entries gives ""; contactPhones must not be
        // null.
        String x="";
        for (String s : contactPhones) {
            if(s!=null&&!s.equals(""))
                x+=s+",";
        }
        return x.length()>0?x.substring(0,x.length()-1):x;
    }

    public void setContactPhones(String[] contactPhones) {
        this.contactPhones = contactPhones;
    }

    public ContactItem(String contactName, String[] contactPhones, String defaultPhone) {
        this.contactName = contactName;
        this.contactPhones = contactPhones;
        this.defaultPhone = defaultPhone;
    }
}
