package com.seltario.example;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OleHelperDocx;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/**
 * Runs a part's central job as a user would: the part is named by the first argument.
 * <ul>
 * <li>{@code ole OUT.docx}: embeds a small text file in a new docx and saves it.</li>
 * </ul>
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "ole":
			ole(args[1]);
			break;
		default:
			throw new IllegalArgumentException("Unknown part: " + args[0]);
		}
	}

	/** Embeds a text file, made in code, in a new docx saved to the path given. */
	private static void ole(String out) throws Exception {
		byte[] text = "Hello from an embedded file.\n".getBytes(StandardCharsets.UTF_8);
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		docx.getMainDocumentPart().addParagraphOfText("The file below is embedded as an OLE object.");

		OleHelperDocx helper = new OleHelperDocx(docx);
		R run = helper.embed(EmbeddingType.TXT, "hello.txt", "hello.txt", "hello.txt", text, null);
		P p = docx.getMainDocumentPart().addParagraphOfText("");
		p.getContent().add(run);

		docx.save(new File(out));
		System.out.println(out);
	}
}
