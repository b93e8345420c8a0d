package com.seltario.merge;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.StartEvent;

/**
 * Published when a merge, or the merge of one of its ranges, starts.
 */
public class MergeDocxStartEvent extends StartEvent {

	/** The start of the merge. */
	public MergeDocxStartEvent(JobIdentifier job) {
		super(job);
	}

	/** The start of the merge of a range, identified by its source package. */
	public MergeDocxStartEvent(JobIdentifier job, BlockRange range) {
		super(job, range.getUnderlyingPkg());
	}
}
