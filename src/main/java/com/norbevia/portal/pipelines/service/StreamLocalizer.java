package com.norbevia.portal.pipelines.service;

import com.norbevia.portal.IResourceContext;
import com.norbevia.portal.IUserContext;
import com.norbevia.portal.xml.i18n.LocalizationManager;
import com.norbevia.portal.xml.i18n.LocalizedMessages;

import java.io.InputStream;

import jd.xml.util.XmlSource;

/**
 * The StreamLocalizer will localize a stream if appropriate. It is a simple
 * wrapper around the localization manager for the use of the ResourceResolver.
 * 
 */
public class StreamLocalizer
{
    /**
     * Null when no message file was given. resolveStream then passes streams through unchanged.
     */
    private LocalizedMessages _messages;

    /**
     * Creates a new localizer.
     * 
     * @param context
     *            Resource Context to localize for
     * @param user
     *            User to perform localization for
     * @param messageFile
     *            Message Bundle for this localizer
     */
    public StreamLocalizer(IResourceContext context, IUserContext user,
            String messageFile)
    {

        // The user is read only when a message file is given, so it may be null otherwise.
        if (messageFile != null)
        {
            _messages = LocalizationManager.getInstance().getMessages(context,
                    messageFile, user.getProductLocale());
        }
    }

    /**
     * Reads data from the given stream, localizes what is read if appropriate,
     * and returns an XML source with the appropriate data.
     * 
     * @param systemId
     *            System Id for the returned XML Source
     * @param in
     *            Raw stream of data
     * @return XML Source of data, localized if appropriate
     */
    public XmlSource resolveStream(String systemId, InputStream in)
    {
        // The messages, and so the locale, are fixed at construction. Every stream resolved
        // through this localizer uses them.
        if (_messages != null)
        {

            // Localize the data
            return new XmlSource(systemId, _messages.localize(in), true);
        }
        else
        {

            // No localization
            return new XmlSource(systemId, in, true);
        }
    }
}
