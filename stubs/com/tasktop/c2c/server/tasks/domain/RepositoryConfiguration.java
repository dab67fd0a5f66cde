// Stand-in for the task server's repository configuration: a plain data class. Each field holds
// the options of the CloudDevAttribute of its name.
package com.tasktop.c2c.server.tasks.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RepositoryConfiguration
{
	private List<TaskStatus> status;
	private List<String> resolution;
	private List<String> taskType;
	private List<String> keywords;
	private List<String> priority;
	private List<String> severity;
	private List<String> product;
	private List<String> component;
	private List<String> milestone;
	private List<String> iteration;

	@JsonIgnore
	public List<TaskStatus> getStatuses()
	{
		return status;
	}
}
