// Stand-in for the task server's task status: a value, and whether a task in it is open.
package com.tasktop.c2c.server.tasks.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class TaskStatus
{
	private String value;
	private boolean open;

	public TaskStatus()
	{
	}

	/**
	 * A status named by its value alone, as task data holds it.
	 */
	public TaskStatus(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isOpen()
	{
		return open;
	}
}
