// Stand-in for the task server's task: a plain data class. Its JSON properties carry the names of
// the CloudDevAttribute constants that they fill, beside id, comments and attachments.
package com.tasktop.c2c.server.tasks.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_NULL)
public class Task
{
	private Integer id;
	private String version;
	private String shortDescription;
	private String description;
	private Date creationDate;
	private Date modifiedDate;
	private TaskStatus status;
	private String resolution;
	private String taskType;
	private String assignee;
	private String reporter;
	private List<String> cc;
	private List<Integer> subtasks;
	private Integer parentTask;
	@JsonProperty("deplicateOf")
	private Integer duplicateOf;
	@JsonProperty("deplicates")
	private List<Integer> duplicates;
	private List<String> keywords;
	private String priority;
	private String severity;
	private String product;
	private String component;
	private String milestone;
	private String iteration;
	private String url;
	@JsonProperty("estimateTime")
	private BigDecimal estimatedTime;
	private BigDecimal remainingTime;
	private BigDecimal sumOfSubtasksEstimatedTime;
	private BigDecimal sumOfSubtasksTimeSpent;
	private Date deadline;
	private String foundInRelease;
	// {id, author, creationDate, commentText}
	private List<Map<String, Object>> comments;
	// {id, filename, mimeType, description, size, author, creationDate}
	private List<Map<String, Object>> attachments;

	public Integer getId()
	{
		return id;
	}

	public String getVersion()
	{
		return version;
	}
}
