package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTLongHexNumber;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberingMerger  {
	
	public NumberingMerger() {
	}
	
	private final static String[] messages;
	static {
	    // Decodes the XOR-obfuscated log messages, read in two parts
	    String[] strings = new String[28];
	    int strIdx = 0;
	    String encoded = "";
	    int encodedLength = "".length();
	    char step = '\u0010';
	    int msgIdx = -1;
	    boolean secondPart = false;
	    while (true) {
	        msgIdx++;
	        char[] chars = encoded.substring(msgIdx, msgIdx + step).toCharArray();
	        int chIdx = 0;
	        do {
	            chars[chIdx] ^= chIdx % 7 == 0 ? 5 : chIdx % 7 == 1 ? 68 : chIdx % 7 == 2 ? 33 : chIdx % 7 == 3 ? 69 : chIdx % 7 == 4 ? 121 : chIdx % 7 == 5 ? 46 : 89;
	            chIdx++;
	        } while (chIdx < chars.length);
	        strings[strIdx++] = new String(chars).intern();
	        if ((msgIdx += step) < encodedLength) {
	            step = encoded.charAt(msgIdx);
	        } else if (!secondPart) {
	            encoded = "";
	            encodedLength = "".length();
	            step = '\u0005';
	            msgIdx = -1;
	            secondPart = true;
	        } else {
	            break;
	        }
	    }
	    messages = strings;
	    log = LoggerFactory.getLogger( NumberingMerger.class );
	}
	protected static Logger log;


	private Numbering numbering;

	public void setNumbering(Numbering numbering) {
		this.numbering = numbering;
	}

	Map<BigInteger, Numbering.AbstractNum> abstractNumsById = new HashMap<BigInteger, Numbering.AbstractNum>();
	Map<String, Numbering.AbstractNum> abstractNumsByNsid = new HashMap<String, Numbering.AbstractNum>();
	Map<BigInteger, Numbering.Num> numsById = new HashMap<BigInteger, Numbering.Num>();
	Map<String, Numbering.Num> numsByNsid = new HashMap<String, Numbering.Num>();
	
	/**
	 * Merges the source numbering into the target numbering.
	 * 
	 * @return map from numIds in the source to numIds in the merged numbering
	 */
	protected  Map<BigInteger, BigInteger> mergeNumbering( 
			Numbering srcNumbering, 
			WordprocessingMLPackage trgtWMLPackage, BlockRange.NumberingHandler numberingHandler) {

		// Map id in src to id in merged numbering part
		// abstractNum
		Map<BigInteger, BigInteger> abstractNumIdMap = new HashMap<BigInteger, BigInteger>();
		
		// num
		Map<BigInteger, BigInteger> numIdMap = new HashMap<BigInteger, BigInteger>();
		
		// picBullet
		Map<BigInteger, BigInteger> picBulletIdMap = new HashMap<BigInteger, BigInteger>();
		
		for (Numbering.AbstractNum abs : srcNumbering.getAbstractNum() ) {

			CTLongHexNumber nsid = abs.getNsid();

			if (nsid==null) {
				
				log.debug(messages[2]);
				
				// no nsid, so add it and map it
				addAbstractNum(abstractNumIdMap, abs, true);		

				log.debug(messages[23]
						+ abs.getAbstractNumId());

				
				remapPicBullets(srcNumbering, abs, picBulletIdMap);
				
			} else {
				
				// No handler behaves like USE_EARLIER_IFF_SAME
				if (numberingHandler==null 
						|| (numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME)) ) {
					
					Numbering.AbstractNum absInTarget = abstractNumsByNsid.get(abs.getNsid().getVal());
					
					if (absInTarget==null) {
						
						log.debug(messages[15]);
						
						addAbstractNum(abstractNumIdMap, abs, false );
						remapPicBullets(srcNumbering, abs, picBulletIdMap);

					} else if ( isSameAbstractNum(abs , absInTarget) ) {
						
						log.debug(messages[5]);
						
						// so we can use the target version
						abstractNumIdMap.put(abs.getAbstractNumId(), absInTarget.getAbstractNumId());
						
					} else {
						
						addAbstractNum(abstractNumIdMap, abs, true);
						log.debug(messages[9] + abs.getAbstractNumId());

						remapPicBullets(srcNumbering, abs, picBulletIdMap);
					}
					
				} else if (numberingHandler.equals(BlockRange.NumberingHandler.ADD_NEW_LIST)) {
					// Always a new list
					
					addAbstractNum(abstractNumIdMap, abs, true);
					log.debug(messages[16] + abs.getAbstractNumId());
					
					remapPicBullets(srcNumbering, abs, picBulletIdMap);
					
				} else if (numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER)) {
							
					Numbering.AbstractNum absInTarget = abstractNumsByNsid.get(abs.getNsid().getVal());
					
					if (absInTarget==null) {
						
						log.debug(messages[21]);
						
						addAbstractNum(abstractNumIdMap, abs, false );
						remapPicBullets(srcNumbering, abs, picBulletIdMap);
						
					} else {
						
						log.debug(messages[14]);
						
						// so we can use the target version
						abstractNumIdMap.put(abs.getAbstractNumId(), absInTarget.getAbstractNumId());
					}					
				}
			}					
		}
		
		
		// based on the abstractNum mapping, now we can remap the nums
		
		for (Numbering.Num num : srcNumbering.getNum() ) {
			
			BigInteger oldAbstractId = abstractNumIdMap.get(num.getAbstractNumId().getVal());
			String oldAbstractNsid = abstractNumsById.get(oldAbstractId).getNsid().getVal();
			
			BigInteger oldNumId = num.getNumId();
			boolean oldAbstractNumSpecified =  hasAbstractNumId(num);
			
			log.debug(messages[22] + oldAbstractNumSpecified);
			
			BigInteger newNumId = null;
			
			if (!oldAbstractNumSpecified) {
				newNumId = BigInteger.valueOf(
						numbering.getNum().size() + 1 );
			} else {
				
				log.debug(messages[12]);

				Numbering.Num numInTarget = numsByNsid.get(oldAbstractNsid);
				
				if (numInTarget==null) {
					
					log.debug(messages[6]);
					
					newNumId = BigInteger.valueOf(
							numbering.getNum().size() + 1 );
				} else {
					BigInteger targetNumId = numInTarget.getNumId();
					
					numIdMap.put(oldNumId, targetNumId);
					
					log.debug(messages[4] + oldNumId + messages[19] + targetNumId);
					continue;
				}
			}
			
			num.setNumId(newNumId);
			numIdMap.put(oldNumId, newNumId);
			
			if (oldAbstractId!=null) {
				num.getAbstractNumId().setVal(oldAbstractId);
			}
			
			log.debug(messages[0] + newNumId);
			numbering.getNum().add(num);
				
			// register in numsByNsid
			if (oldAbstractNumSpecified==true) {
				numsByNsid.put(oldAbstractNsid, num);			
			}
			
		}

		return numIdMap;
		
	}	
	
	
	private boolean hasAbstractNumId(Numbering.Num num) {
		
		// A num with level overrides is not treated as a plain reference
		if (num.getLvlOverride().size()>0) {
			return false; 
		}
		
		Numbering.Num.AbstractNumId abnid = num.getAbstractNumId();
		return abnid!=null;
		
		
	}

	private void addAbstractNum(Map<BigInteger, BigInteger> abstractNumIdMap, Numbering.AbstractNum abs, boolean assignNsid) {
		
		BigInteger oldAbstractNumId = abs.getAbstractNumId();
		BigInteger newAbstractNumId = BigInteger.valueOf( numbering.getAbstractNum().size() );
		abs.setAbstractNumId(newAbstractNumId);
		
		abstractNumIdMap.put(oldAbstractNumId,
				newAbstractNumId);
		
		abstractNumsById.put(newAbstractNumId, abs);
		
		numbering.getAbstractNum().add(abs);
		
		if (assignNsid) {
			if (abs.getNsid()==null) {
				abs.setNsid( Context.getWmlObjectFactory().createCTLongHexNumber() );
			}
			abs.getNsid().setVal(
					Long.toHexString( Math.round(  Math.random() * 0xFFFFFF ) ));							
		}
		// register in abstractNumsByNsid
		abstractNumsByNsid.put(abs.getNsid().getVal(), abs);
		
	}


	private void remapPicBullets(Numbering source, Numbering.AbstractNum abs, Map<BigInteger, BigInteger> picBulletIdMap) {
		
		// See if the list uses a picture bullet
		for ( Lvl lvl : abs.getLvl() ) {
			
			if (lvl.getLvlPicBulletId()!=null) {
								
				BigInteger oldId = lvl.getLvlPicBulletId().getVal();
				
				if (picBulletIdMap.get(oldId)==null) {
				
					Numbering.NumPicBullet match = findPicBullet(source.getNumPicBullet(), 
							oldId);						
					
					if (match==null) {
						log.error(messages[25] + oldId);  
						log.error( XmlUtils.marshaltoString(source, true, true)  );
					} else {
						
						BigInteger newId = nextPicBulletId();
						log.debug(oldId + messages[26] + newId);
						
						// We need to copy that picture bullet.
						Numbering.NumPicBullet newPicBullet = XmlUtils.deepCopy(match);
						newPicBullet.setNumPicBulletId(newId);
						
						numbering.getNumPicBullet().add(newPicBullet);
						log.debug(messages[3] + newPicBullet.getNumPicBulletId());
						if (log.isDebugEnabled()) {
							log.debug(XmlUtils.marshaltoString(newPicBullet, true, true));
						}
						
						lvl.getLvlPicBulletId().setVal(newId);
						
						picBulletIdMap.put(oldId, newId);
					}
					
				} else {
					// We mapped this already, so re-use.
					log.debug(oldId + messages[18] + picBulletIdMap.get(oldId));
					lvl.getLvlPicBulletId().setVal( picBulletIdMap.get(oldId) );
				}
				
			}			
			
		}
	}


	private Numbering.NumPicBullet findPicBullet(List<Numbering.NumPicBullet> list,
			BigInteger numPicBulletId) {
		
		for (Numbering.NumPicBullet npb : list) {
			if (npb.getNumPicBulletId().equals(numPicBulletId)) {
				return npb;				
			}
		}
		return null;
	}


	private BigInteger nextPicBulletId() {		
		
		// Lowest unused id, starting at 1
		int i = 0;
		while(true) {
			++i;
			if (!picBulletIdExists(BigInteger.valueOf(i)))
				return BigInteger.valueOf(i);
		}
	}
	
	public boolean picBulletIdExists(BigInteger id) {

		for (Numbering.NumPicBullet npb : numbering.getNumPicBullet() ) {

			if (npb.getNumPicBulletId().equals(id)) {
				return true;
			}

		}

		return false;
	}


	/**
	 * Compare abstract nums by their marshalled XML.
	 * 
	 * @return true if they are same, or both are null
	 */
	public static boolean isSameAbstractNum( Numbering.AbstractNum one, Numbering.AbstractNum two) {
		if (one==null && two==null) return true;
		if (one==null || two==null) return false;
		
		String xml1 = XmlUtils.marshaltoString(one, true, true, Context.jc, messages[24], messages[20], Numbering.AbstractNum.class);
		String xml2 = XmlUtils.marshaltoString(two, true, true, Context.jc, messages[27], messages[7], Numbering.AbstractNum.class);
		
		boolean result = xml1.equals(xml2);
		log.debug(messages[10] + result);
		return result;
	}
	

	void remapStyleNumIds(Styles styles, Map<BigInteger, BigInteger> numIdMap) {

		log.debug(messages[1]);
		
		if (numIdMap==null) {
			log.debug(messages[8]);
			return;
		}
		
		List<Style> listStyles = styles.getStyle();
		
		for (Style style : listStyles) {
			
			PPrBase.NumPr numPr = null; 
			
			if (style.getPPr()==null) {
				continue;
			}

			log.debug(messages[17]
					+ style.getStyleId());
			
			numPr = style.getPPr().getNumPr();
			
			if (numPr==null) {
				continue;				
			}
			
			PPrBase.NumPr.NumId numId = numPr.getNumId();
			
			if (numId==null) { 
				log.info(messages[11]
						+ style.getStyleId()
						+ messages[13] );
				
				continue; 				
			}
			
			BigInteger newNumId = numIdMap.get(numId.getVal() );
			if (newNumId!=null) {
				numId.setVal(newNumId);
			}			
		}
		
	}
	
	
	
	/**
	 *  Remaps the numIds in the numbering properties of paragraphs.
	 */
	public static class NumIdRemapCallback extends TraversalUtil.CallbackImpl {
		
		Map<BigInteger, BigInteger> numIdMap;
				
		@Override
		public List<Object> apply(Object o) {

			
			if (!(o instanceof P)) {
				return null;
			}
			
			P p = (P)o;
			
			PPr pPr = p.getPPr();

			if (pPr==null) {
				return null;
			}
			
			PPrBase.NumPr numPr = pPr.getNumPr();
			if (numPr==null) {
				return null;
			}

			PPrBase.NumPr.NumId numId = numPr.getNumId();
			if (numId==null) { 
				log.warn(missingNumIdWarning);
				
				return null;
			}
						
			BigInteger newNumId = numIdMap.get(numId.getVal() );
			if (newNumId!=null) {
				numId.setVal(newNumId);
			}
			
			return null;
			
		}

		private final static String missingNumIdWarning;
		static {
		    char[] charString = "".toCharArray();
		    int i = 0;
		    do {
		        charString[i] ^= i % 7 == 0 ? 63 : i % 7 == 1 ? 106 : i % 7 == 2 ? 50 : i % 7 == 3 ? 98 : i % 7 == 4 ? 99 : i % 7 == 5 ? 8 : 115;
		        i++;
		    } while (i < charString.length);
		    missingNumIdWarning = new String(charString).intern();
		}
	}	

	void remapLevelStyles(Numbering numberingPartTarget, Map<String, String> map) {

		for (Numbering.AbstractNum abstractNum : numberingPartTarget.getAbstractNum() ) {

			for (Lvl lvl : abstractNum.getLvl() ) {
				
				if (lvl.getPStyle()==null) continue;
				
				String newId = map.get(lvl.getPStyle().getVal());
				
				if (newId!=null) {
					lvl.getPStyle().setVal(newId);
				}
				
			}						
			
		}
		
	}
	
}
