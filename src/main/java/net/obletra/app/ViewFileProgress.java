/*
 * A plain holder for a file's name, progress value and id.
 */
package net.obletra.app;

public class ViewFileProgress
{
	public String name;
	public int progress;
	public int id;
}
