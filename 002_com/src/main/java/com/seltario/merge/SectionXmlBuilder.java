package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionXmlBuilder {
    protected static Logger log;
    private static final String[] strings;

    public static List<Object> sectionParts(final String xml, final SectPr sectPr) {
        final List<Object> out = new ArrayList<Object>();

        if (sectPr == null) {
            out.add(parseParagraph(SectionXmlBuilder.strings[9]));
        }
        else {
            out.add(parseParagraph(xml));
            out.add(buildSectionParagraph(sectPr));
        }

        return out;
    }

    public static P parseParagraph(final String payloadXml) {
        final String pXml = SectionXmlBuilder.strings[8] + payloadXml + SectionXmlBuilder.strings[6];
        P p = null;
        try {
            p = (P)XmlUtils.unmarshalString(pXml);
        }
        catch (final JAXBException e) {
            return null;
        }
        return p;
    }

    public static List<Object> sectionPairParts(final SectPr prevSectPr, final SectPr curSectPr) {
        final List<Object> out = new ArrayList<Object>();
        out.add(parseParagraph(SectionXmlBuilder.strings[4]));
        out.add(parseParagraph(SectionXmlBuilder.strings[2]));

        if (prevSectPr == null) {
            out.add(parseParagraph(SectionXmlBuilder.strings[11]));
        }
        else {
            out.add(buildSectionParagraph(prevSectPr));
        }

        out.add(parseParagraph(SectionXmlBuilder.strings[20]));

        if (curSectPr == null) {
            out.add(parseParagraph(SectionXmlBuilder.strings[11]));
        }
        else {
            out.add(buildSectionParagraph(curSectPr));
        }

        return out;
    }

    private static P buildSectionParagraph(SectPr sectPr) {
        String xml = SectionXmlBuilder.strings[10];
        sectPr = XmlUtils.deepCopy(sectPr);

        try {
            // give the copied section a type when it has none
            if (sectPr.getType() == null || sectPr.getType().getVal() == null) {
                final SectPr.Type type = new SectPr.Type();
                type.setVal(SectionXmlBuilder.strings[18]);
                sectPr.setType(type);
            }
            else if (sectPr.getType().getVal().equals(SectionXmlBuilder.strings[22])) {
                if (sectPr.getPgSz() != null) {
                    sectPr.getType().setVal(SectionXmlBuilder.strings[7]);
                }
            }
            final String sectType = sectPr.getType().getVal();
            xml = xml + SectionXmlBuilder.strings[19] + sectType + SectionXmlBuilder.strings[14];
            // update the section page numbering
            if (sectPr.getPgNumType() != null && sectPr.getPgNumType().getStart() != null) {
                xml = xml + SectionXmlBuilder.strings[0] + sectPr.getPgNumType().getStart().intValue() + SectionXmlBuilder.strings[3];
            }
            xml += SectionXmlBuilder.strings[28];

            // write the header/footer references; those without an id are skipped
            for (final CTRel r : sectPr.getEGHdrFtrReferences()) {
                final String relId = r.getId();
                if (relId == null) {
                    SectionXmlBuilder.log.warn(SectionXmlBuilder.strings[5]);
                    continue;
                }
                else {
                    SectionXmlBuilder.log.debug(SectionXmlBuilder.strings[27] + relId);
                }
                if (r instanceof HeaderReference) {
                    final HeaderReference ref = (HeaderReference)r;
                    final String refType = ref.getType().value();
                    final String rid = ref.getId();
                    xml = xml + SectionXmlBuilder.strings[24] + refType + SectionXmlBuilder.strings[31] + rid + SectionXmlBuilder.strings[25];
                }
                if (r instanceof FooterReference) {
                    final FooterReference ref = (FooterReference)r;
                    final String refType = ref.getType().value();
                    final String rid = ref.getId();
                    xml = xml + SectionXmlBuilder.strings[32] + refType + SectionXmlBuilder.strings[26] + rid + SectionXmlBuilder.strings[17];
                }
            }
            xml += SectionXmlBuilder.strings[12];

            return (P)XmlUtils.unmarshalString(xml);
        }
        catch (final JAXBException e) {
            return null;
        }
    }

    public static List<Object> rangeParagraphs(final BlockRange br) throws JAXBException {
        final List<Object> out = new ArrayList<Object>();
        out.add(XmlUtils.unmarshalString(SectionXmlBuilder.strings[21]));
        final String primarySetting = String.valueOf(br.getPrimarySetting());
        final boolean primaryEnabled = br.isPrimaryEnabled();
        out.add(XmlUtils.unmarshalString(SectionXmlBuilder.strings[16] + primarySetting + SectionXmlBuilder.strings[1] + primaryEnabled + SectionXmlBuilder.strings[23]));
        final String secondarySetting = String.valueOf(br.getSecondarySetting());
        final String secondaryValue = String.valueOf(br.getSecondaryValue());
        out.add(XmlUtils.unmarshalString(SectionXmlBuilder.strings[13] + secondarySetting + SectionXmlBuilder.strings[29] + secondaryValue + SectionXmlBuilder.strings[6]));
        final String tertiarySetting = String.valueOf(br.getTertiarySetting());
        final String tertiaryValue = String.valueOf(br.getTertiaryValue());
        out.add(XmlUtils.unmarshalString(SectionXmlBuilder.strings[15] + tertiarySetting + SectionXmlBuilder.strings[30] + tertiaryValue + SectionXmlBuilder.strings[6]));
        return out;
    }

    static {
        final String[] unpacked = new String[33];
        int next = 0;
        int offset = -1;
        String t = "";
        int n = t.length();
        char c = 'T';
        boolean secondPart = false;
        while (true) {
            final String s = t.substring(++offset, offset + c);
            final char[] arr = s.toCharArray();
            int i = 0;
            do {
                arr[i] ^= "S/\u00136`Sp".charAt(i % 7);
                ++i;
            } while (i < arr.length);
            unpacked[next++] = new String(arr).intern();
            offset += c;
            if (offset < n) {
                c = t.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            t = "";
            n = t.length();
            c = '\u0002';
            offset = -1;
            secondPart = true;
        }
        strings = unpacked;
        SectionXmlBuilder.log = LoggerFactory.getLogger(SectionXmlBuilder.class);
    }
}
