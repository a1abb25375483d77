/*
 * Declares an empty class that holds no fields and no methods.
 */
package com.king.love.callerid;

public class ContactData {
}
