/*
 * Collects every CTAltChunk met during a docx4j traversal into a list, in the order the traversal
 * visits them. TraversalUtil calls apply once per node, and each match is stored along with the
 * parent the chunk had at that moment.
 */
package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.CTAltChunk;

public class AltChunkCollector extends TraversalUtil.CallbackImpl {


	//	it stores each alt chunk, and its parent

	public static class AltChunkEntry {

		private CTAltChunk chunk;

		public CTAltChunk getChunk() {
			return chunk;
		}

		public void setChunk(CTAltChunk chunk) {
			this.chunk = chunk;
		}

		AltChunkEntry(CTAltChunk chunk){

			setChunk(chunk);

			// The parent is read once, here, so it stays as it was at collection time even if the
			// chunk is later moved or detached.
			parent = chunk.getParent();

		}

		Object parent;


	}

	private List<AltChunkEntry> entries = new ArrayList<AltChunkEntry>();

	@Override
	public List<Object> apply(Object o) {

		if (o instanceof CTAltChunk) {
			// Entries accumulate across calls, so reusing one collector for a second traversal
			// appends to the first result.
			getEntries().add( new AltChunkEntry((CTAltChunk) o) );
		}

		// Returning null adds no extra nodes; the traversal's own walking decides which children
		// are visited.
		return null;

	}

	public List<AltChunkEntry> getEntries() {
		return entries;
	}


}
