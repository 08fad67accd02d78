/*
 * Turns text XML back into Android binary XML. The constructor keeps the text as a resettable
 * UTF-8 byte stream and makes a first pull-parser pass, collecting xmlns prefix declarations into
 * nses. toAXML parses the text again into a TagData tree, turning attribute strings into typed
 * values and resource ids. It replays that tree as visitor events into an AxmlWriter, then reads
 * the produced bytes back with AxmlReader and writes them once more. Escapes and value formats
 * mirror the ones AXMLDecoder writes, and an AxmlNameHelper taken from a decoder can be passed in
 * to restore attribute ids.
 */
package daltazo.axml;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static daltazo.axml.AxmlReader.TYPE_BOOLEAN;
import static daltazo.axml.AxmlReader.TYPE_STRING;

public class AXMLEncoder {
	
	// 支持容错编码
	private static final NodeVisitor EMPTY_VISITOR = new NodeVisitor(){
		@Override
		public NodeVisitor visitChild(String ns, String name) {
			return EMPTY_VISITOR;
        }
    };
	
	/**
	 * Attributes whose names have no android.R.attr id get negative ids -1, -2, ... in the order
	 * they are added, unless axmlNameHelper supplies one.
	 */
	private int countUnknownID = 0;
	
	/**
	 * Maps prefix to URI, filled by initNs; nsUri resolves through it and the root element emits
	 * it as namespace events.
	 */
	protected Map<String,String> nses = new HashMap<>();
	private AxmlNameHelper axmlNameHelper = new AxmlNameHelper();
	
	public static void writeTo(String filePath, byte[] bytes) throws IOException {
		try (FileOutputStream out=new FileOutputStream(filePath)) {
			out.write(bytes);
		}
	}
	
	/**
	 * Reverses AXMLDecoder's escaping. Numeric references are decimal only, e.g. "&#10;" becomes
	 * '\n'. An unknown "&name;" is kept literally.
	 */
	private String strUnEscape(String str){
		StringBuilder sb=new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// A '&' that is the last char, or that starts no known form, is appended literally at
			// the end of the loop.
			if (c=='&' && i+1<str.length()){
				if (str.startsWith("&amp;", i)){
					sb.append('&');
					i+="&amp;".length()-1;
					continue;
				}
				else if (str.startsWith("&gt;", i)){
					sb.append('>');
					i+="&gt;".length()-1;
					continue;
				}
				else if (str.startsWith("&lt;", i)){
					sb.append('<');
					i+="&lt;".length()-1;
					continue;
				}
				else if (str.startsWith("&quot;", i)){
					sb.append('\"');
					i+="&quot;".length()-1;
					continue;
				}
				else if (str.startsWith("&apos;", i)){
					sb.append('\'');
					i+="&apos;".length()-1;
					continue;
				}
				else if (i+2<str.length() && str.charAt(i+1)=='#'){
					int index=str.indexOf(';', i+2);
					if (index!=-1){
						String charstr=str.substring(i+2, index);
						try{
							char ch=(char) Integer.parseInt(charstr);
							sb.append(ch);
							i=index;
							continue;
						}catch(NumberFormatException e){
							sb.append("&#").append(charstr).append(';');
							i=index;
							continue;
						}
					}
					sb.append(c);
					continue;
				}
			}
			else if (c=='\\' && i+1<str.length() && str.charAt(i+1)=='\\'){
				sb.append('\\');
				i++;
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	private InputStream xml;
	
	
	public AXMLEncoder(String xml) throws XmlPullParserException, IOException{
		// ByteArrayInputStream can be reset to its start, which lets initNs and toTagData parse
		// the same text twice.
		this.xml=new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		initNs();
	}
	
	/**
	 * Scans every start tag, not only the root; when a prefix is declared twice, the URI seen last
	 * wins.
	 */
	private void initNs() throws XmlPullParserException, IOException{
		XmlPullParser parser=XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(xml, "utf-8");
		int eventType=parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
				case XmlPullParser.START_TAG:
					int count=parser.getAttributeCount();
					for(int i=0;i<count;i++){
						String name=parser.getAttributeName(i);
						if (name.startsWith("xmlns:")){
							// split[1] is the part between the first and second colon, so
							// "xmlns:android" gives "android".
							String[] split=name.split(":");
							if(split.length>=2){
								String prefix=split[1];
								String ns=parser.getAttributeValue(i);
								nses.put(prefix,ns);
							}
						}
					}
					break;
			}
			eventType=parser.next();
		}
		// Rewinds the stream so toTagData can parse it from the start.
		xml.reset();
	}
	
	/**
	 * Gives the declared URI for a prefix, or the prefix itself when it is undeclared; null and ""
	 * come back unchanged.
	 */
	public String nsUri(String prefix){
		if (prefix!=null && !prefix.isEmpty()){
			String res=nses.get(prefix);
			if (res==null) {
				res=prefix;
			}
			return res;
		}
		else return prefix;
	}
	
    /**
     * Must be called before toAXML, because addAttr reads the helper while toTagData builds the
     * tree; null is ignored, keeping the current helper.
     */
    public void setAxmlNameHelper(AxmlNameHelper axmlNameHelper){
		if (axmlNameHelper!=null){
			this.axmlNameHelper=axmlNameHelper;
		}
	}
	
	public byte[] toAXML() throws XmlPullParserException, IOException {
		if (!this.getClass().getName().startsWith("daltazo.axml")){
			throw new IOException("请不要尝试混淆本工具类");
		}
		TagData tagdata=toTagData();
		// Set only on the root, so namespace events are emitted once, after the root element's
		// subtree.
		tagdata.setNSWork(true);
		AxmlWriter aw=new AxmlWriter();
		tagdata.accept(new AxmlVisitor(aw));
		byte[] data=aw.toByteArray();
		// second pass: read the generated binary back and write it again
		AxmlReader re=new AxmlReader(data);
		// The second writer's bytes, not the first's, are what toAXML returns.
		aw=new AxmlWriter();
		re.accept(new AxmlVisitor(aw));
		return aw.toByteArray();
	}
	
	public TagData toTagData() throws XmlPullParserException, IOException {
		XmlPullParser parser=XmlPullParserFactory.newInstance().newPullParser();
		// The reset lets this run after initNs or after an earlier call.
		xml.reset();
		parser.setInput(xml, "utf-8");
		int eventType=parser.getEventType();
		TagData root=null;
		Stack<TagData> tags=new Stack<>();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
				case XmlPullParser.START_TAG:
					// Each element is linked to the open element on top of the stack, so stack
					// depth follows nesting.
					TagData parent=tags.isEmpty()?null:tags.peek();
					TagData data=new TagData(parser.getName());
					tags.push(data);
					if (parent!=null) parent.addChild(data);
					int count=parser.getAttributeCount();
					for(int i=0;i<count;i++){
						String name=parser.getAttributeName(i);
						// xmlns declarations are not kept as attributes; namespaces come from nses
						// instead.
						if (name.startsWith("xmlns:")) continue;
							String value=parser.getAttributeValue(i);
							String ns=parser.getAttributePrefix(i);
							if(ns==null || ns.isEmpty()) ns="";
							// When the parser gives no prefix but the name holds a colon, as with
							// a parser that is not namespace-aware, "android:name" is split into
							// prefix "android" and name "name".
							if(ns.equals("") || name.contains(":"))
								if(name.contains(":")){
									String[] split=name.split(":");
									ns=split[0];
									name=split[1];
								}
							// An empty prefix becomes null, meaning no namespace.
							if(ns.isEmpty()) ns=null;
						    data.addAttr(ns,name, value);
					}
					break;
				case XmlPullParser.END_TAG:
					TagData closed=tags.pop();
					// The element whose end tag empties the stack is the root.
					if (tags.isEmpty()) root=closed;
					break;
				case XmlPullParser.TEXT:
					TagData thistag=tags.peek();
					String text = parser.getText();
					// parser.getText()返回值可能为null
					if (text==null) text="";
					text=strUnEscape(text);
					thistag.setText(parser.getLineNumber(), text);
			}
			eventType=parser.next();
		}
		return root;
	}
	
	
	/**
	 * Holds one parsed element: tag name, typed attributes, child elements, a single text string
	 * and the line of that text.
	 */
	private class TagData{
		
		public String tag;
		public int line;
		public ArrayList<Attr> attrs=new ArrayList<>();
		public ArrayList<TagData> children=new ArrayList<>();
		public String text="";
		public boolean NSWork=false;
		
		public TagData(String tag){
			this.tag=tag;
		}
		
		/**
		 * Replays this element and its subtree as visitor events. contextEnds records, for each
		 * open level, whether visitContentEnd has already gone to that level's visitor, so a
		 * parent's attribute section is closed once, just before its first child opens.
		 * root.visitBegin and root.visitEnd bracket every element.
		 */
		private void acceptTagData(AxmlVisitor root,NodeVisitor parent, Stack<NodeVisitor> visitors, Stack<Boolean> contextEnds){
			root.visitBegin();
			if (!contextEnds.peek()){
				contextEnds.pop();
				contextEnds.push(true);
				parent.visitContentEnd();
			}
			// Children are always opened with a null namespace; only attributes carry prefixes.
			NodeVisitor visitor = parent.visitChild(null, tag);
			if (visitor==null){
				visitor=EMPTY_VISITOR;
			}
			visitors.push(visitor);
			contextEnds.push(false);
			visitor.visitBegin();
			visitor.visitLineNumber(line);
			// Attributes are not sent to EMPTY_VISITOR.
			if(visitor!=EMPTY_VISITOR) 
				for (Attr attr:attrs)
					visitor.visitContentAttr(attr.ns, attr.name, attr.resourceId, attr.type, attr.value);
			if (!contextEnds.peek()){
				visitor.visitContentEnd();
				contextEnds.pop();
				contextEnds.push(true);
			}
			for (TagData child:children) child.acceptTagData(root,visitor,visitors,contextEnds);
			visitor.visitEnd();
			visitors.pop();
			// After the pop, the top of visitors is this element's parent visitor again.
			parent=visitors.peek();
			if (NSWork){
				for(Map.Entry<String, String> entry:nses.entrySet()) {
					// Each entry is passed as prefix first and URI second, after the whole subtree
					// has been visited.
					root.visitNamespace(entry.getKey(),entry.getValue(),this.line);
				}
			}
			// This element's text goes to the parent visitor, after the element itself has ended.
			parent.visitContentText(line,text);
			root.visitEnd();
		}
		
		public void accept(AxmlVisitor root){
			// Wraps root so that opening the top element calls root.visitFirst instead of
			// visitChild.
			NodeVisitor first=new NodeVisitor(){
				@Override
				public NodeVisitor visitChild(String ns, String name) {
					return root.visitFirst(ns, name);
                }
            };
			Stack<NodeVisitor> visitors=new Stack<>();
			Stack<Boolean> contextEnds=new Stack<>();
			visitors.push(first);
			contextEnds.push(false);
			acceptTagData(root,first,visitors,contextEnds);
		}
		
		public void addAttr(String ns,String name, int resourceId, int type, Object value){
			// The id comes from android.R.attr by name, else the next negative number. getSpecial
			// then prefers an id the decoder recorded for the name, then the android id, then that
			// fallback.
			int resId = AxmlNameHelper.getResourceId(name, resourceId);
			if (resId == -1) {
				countUnknownID += 1;
				resId = -countUnknownID;
			}
			// The prefix is resolved to its URI through nsUri before it is stored.
			this.attrs.add(new Attr(nsUri(ns),name, axmlNameHelper.getSpecial(name,resId), type, value));
		}
		
		public void addAttr(String ns,String name, String value){
			// Checked in this order: "@", then "0x", then true/false, then a decimal int, else a
			// string. For example, "@000000ff" gives type 1 and 255, "0x10" gives type 17 and 16,
			// "12" gives type 16 and 12, and "12.5" stays a string.
			boolean isReference = value.startsWith("@");
			boolean isHex=value.startsWith("0x");
			boolean isBoolean=value.equals("true") || value.equals("false");
			boolean isDecimal;
			try{
				Integer.parseInt(value);
				isDecimal=true;
			}catch(NumberFormatException e1){
				isDecimal=false;
			}
			// other value type codes: 1 reference, 17 hex, 16 decimal
			int type=TYPE_STRING;
			Object val=null;
			if(isReference){
				type=1;
				// Parsing as long and then casting lets "@ffffffff" become -1. A body that is not
				// hex throws NumberFormatException out of toTagData.
				val= (int) Long.parseLong(value.substring(1), 16);
			}
			else if (isHex){
				type=17;
				val= (int) Long.parseLong(value.substring(2), 16);
			}
			else if (isBoolean){
				type=TYPE_BOOLEAN;
				val= Boolean.parseBoolean(value);
			}
			else if (isDecimal){
				type=16;
				val= Integer.parseInt(value);
			}
			else{
				type=TYPE_STRING;
				val= strUnEscape(value);
			}
			this.addAttr(ns,name, -1, type, val);
		}
		
		public void addChild(TagData child){
			this.children.add(child);
		}
		
		public void setNSWork(boolean work){
			this.NSWork=work;
		}
		
		public void setText(int line,String text){
			this.line=line;
			this.text=text;
		}
	}
	
	/**
	 * Plain holder for one attribute after namespace, id and value have been resolved.
	 */
	public static class Attr{
		public String ns;
		public String name;
		public int resourceId;
		public Object value;
		public int type;// AXML value type code
		public Attr(String ns,String name, int resourceId, int type, Object value){
			this.ns=ns;
			this.name=name;
			this.resourceId=resourceId;
			this.type=type;
			this.value=value;
		}
	}
	
}
