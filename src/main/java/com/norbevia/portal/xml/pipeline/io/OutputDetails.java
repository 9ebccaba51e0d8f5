/*
 * Mutable metadata for a pipeline output: content type, encoding, status code, entity tag and an
 * attachment flag. The defaults are text/xml, UTF-8, status 200 and no attachment, and each
 * constructor overrides only the fields it takes.
 */
package com.norbevia.portal.xml.pipeline.io;

/**
 * Contains output information such as the mime type.
 * 
 */
public class OutputDetails
{

  /**
   * Uses every field default: text/xml, UTF-8, status 200.
   */
  public static final OutputDetails DEFAULT_XML = new OutputDetails();

  public static final OutputDetails DEFAULT_HTML = new OutputDetails( "text/html", "UTF-8" );

  private String encoding = "UTF-8";

  private String contentType = "text/xml";

  private int statusCode = 200;

  /**
   * Null until setETag is called.
   */
  private String eTag;

  private boolean attachment = false;

  public OutputDetails()
  {

  }

  public OutputDetails( String contentType, String encoding )
  {
    this.contentType = contentType;
    this.encoding = encoding;
  }

  /**
   * Only the status changes; the content type and encoding keep their defaults.
   */
  public OutputDetails( int statusCode )
  {
    this.statusCode = statusCode;
  }

  public String getContentType()
  {
    return contentType;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public String getETag()
  {
    return eTag;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public boolean asDocumentAttachment()
  {
    return attachment;
  }

  public void setContentType( String contentType )
  {
    this.contentType = contentType;
  }

  public void setEncoding( String encoding )
  {
    this.encoding = encoding;
  }

  public void setETag( String tag )
  {
    this.eTag = tag;
  }

  public void setStatusCode( int statusCode )
  {
    this.statusCode = statusCode;
  }

  public void setAsDocumentAttachment( boolean hasAttachment )
  {
    this.attachment = hasAttachment;
  }
}
