package com.seltario.example;

import com.seltario.chartex.create.ChartExCreator;
import com.seltario.chartex.create.ChartExDefinition;
import com.seltario.chartex.create.ChartExType;
import com.seltario.chartex.model.ChartExLayout;
import com.seltario.merge.BlockRange;
import com.seltario.merge.DocumentBuilderIncremental;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OleHelperDocx;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;

/**
 * Runs a part's central job as a user would: the part is named by the first argument.
 * <ul>
 * <li>{@code chart}: defines a funnel chart, makes its chartex part, lays it out and prints the layout as JSON.</li>
 * <li>{@code merge OUT.docx}: merges two small documents made in code and saves the result.</li>
 * <li>{@code ole OUT.docx}: embeds a small text file in a new docx and saves it.</li>
 * </ul>
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "chart":
			chart();
			break;
		case "merge":
			merge(args[1]);
			break;
		case "ole":
			ole(args[1]);
			break;
		default:
			throw new IllegalArgumentException("Unknown part: " + args[0]);
		}
	}

	/** Defines a funnel chart, makes its chartex part, lays the part out and prints the layout. */
	private static void chart() throws Exception {
		ChartExDefinition funnel = ChartExDefinition.of(ChartExType.FUNNEL)
				.categories("Visits", "Sign-ups", "Trials", "Sales")
				.series("Customers", 1200, 480, 150, 60)
				.title("Customers by stage");
		ChartExSpacePart<CTChartSpace> part = ChartExCreator.create(funnel);

		System.out.println(ChartExLayout.of(part).toJson());
	}

	/** Merges two documents made in code, the second with a style of its own, and saves the result. */
	private static void merge(String out) throws Exception {
		WordprocessingMLPackage first = WordprocessingMLPackage.createPackage();
		first.getMainDocumentPart().addParagraphOfText("The first document's first paragraph.");
		first.getMainDocumentPart().addParagraphOfText("The first document's second paragraph.");

		WordprocessingMLPackage second = WordprocessingMLPackage.createPackage();
		Style quote = (Style) XmlUtils.unmarshalString("<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
				+ " w:type=\"paragraph\" w:styleId=\"Callout\"><w:name w:val=\"Callout\"/><w:basedOn w:val=\"Normal\"/>"
				+ "<w:rPr><w:i/><w:color w:val=\"1F497D\"/></w:rPr></w:style>");
		second.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add(quote);
		second.getMainDocumentPart().addStyledParagraphOfText("Callout", "The second document, in a style of its own.");
		second.getMainDocumentPart().addParagraphOfText("The second document's last paragraph.");

		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		builder.addBlockRange(new BlockRange(first), false);
		builder.addBlockRange(new BlockRange(second), true);
		builder.finish().save(new File(out));
		System.out.println(out);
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
