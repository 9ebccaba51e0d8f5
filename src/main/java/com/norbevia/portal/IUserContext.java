/*
 * Declares read-only accessors for a user's name, locales, passport and skin.
 */
package com.norbevia.portal;

public interface IUserContext
{
    String getUserName();

    String getProductLocale();

    String getContentLocale();

    String getPassport();

    String getSkin();
}
