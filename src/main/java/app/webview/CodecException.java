/*
 * Checked exception base type with no members, meant for subclassing.
 */
package app.webview;

public abstract class CodecException extends Exception {}
