package com.seltario.merge;

import org.docx4j.events.EventFinished;
import org.docx4j.events.JobIdentifier;

/**
 * Published when a merge, or the merge of one of its ranges, is finished.
 */
public class MergeDocxEventFinished extends EventFinished {

	/** The end of the merge. */
	public MergeDocxEventFinished(JobIdentifier job) {
		super(job);
	}

	/** The end of the merge of a range, identified by its source package. */
	public MergeDocxEventFinished(JobIdentifier job, BlockRange range) {
		super(job, range.getUnderlyingPkg());
	}
}
