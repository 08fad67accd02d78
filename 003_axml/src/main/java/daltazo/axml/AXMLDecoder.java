/*
 * Turns Android binary XML bytes into indented text XML, and can also read or replace the binary
 * document's string pool. A constructor loads the bytes once. toXML then clears the shared buffer
 * sb, writes a header, and lets AxmlReader drive a tree of DumpAdapter visitors. Each adapter
 * appends its element's opening tag, attributes, text and closing tag to sb. Every attribute it
 * sees is recorded by name and resource id in axmlNameHelper, which AXMLEncoder can take to
 * restore the ids. read and write touch only the string pool, through readStringPool, which
 * expects the pool right after the 8-byte file header.
 */
package daltazo.axml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import daltazo.axml.io.DataIn;
import daltazo.axml.io.DataOut;

import static daltazo.axml.AxmlReader.TYPE_BOOLEAN;
import static daltazo.axml.AxmlReader.TYPE_STRING;

public class AXMLDecoder {
	
	/**
	 * In elements with these tag names, the first attribute stays on the line of the opening tag
	 * instead of starting a new indented line.
	 */
	private static final String[] singleLineTags = {"data","action","category","uses-permission"};
	
	protected byte[] xml=null;
	/**
	 * Every DumpAdapter and strEscaped append to this one buffer; toXML empties it at the start,
	 * so the returned string holds only the latest dump.
	 */
	protected StringBuffer sb=new StringBuffer();
	/**
	 * When false, strEscaped writes each char with code 127 or above as a decimal reference
	 * instead of the char itself.
	 */
	protected boolean unicode=true;
	
	private AxmlNameHelper axmlNameHelper = new AxmlNameHelper();
	
	
	public AXMLDecoder(File file) throws IOException{
		this.xml=readFile(file);
	}
	
	public AXMLDecoder(InputStream in) throws IOException{
		// Reads the stream in 4096-byte steps until read returns -1; the stream is not closed
		// here.
		byte[] bs = new byte[4096];
    	int len = 0;
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = in.read(bs)) != -1) {
            bos.write(bs, 0, len);
        }
        xml = bos.toByteArray();
	}
	
	public AXMLDecoder(String filename) throws IOException{
		this.xml=readFile(new File(filename));
	}
	
	public AXMLDecoder(byte[] xml){
		this.xml=xml;
	}
	
	
	/**
	 * Appended once per unit of depth; an adapter's deep grows by 2 per nesting level, so a child
	 * element at deep 4 gets four copies.
	 */
	protected String indentString="  ";

	public static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		// The buffer is sized from available() and filled by a single read call.
		byte[] buff = new byte[in.available()];
		try {
			in.read(buff);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff;
	}
	
	
	/**
	 * There is one adapter per element level: tagName is the element it describes (null for the
	 * root adapter built in toXML), and deep is its indent count. countAttr and countChild decide
	 * the layout of the tag, and nses is the one map shared by all levels.
	 */
	public class DumpAdapter extends AxmlVisitor {
		protected String tagName=null;
        protected int countAttr=0;
        protected int countChild=0;
		protected Map<String,String> nses;

		/**
		 * Looks the value up by key in nses and gives the mapped value, or the argument unchanged
		 * when nses is null or holds no entry for it.
		 */
		protected String getPrefix(String uri){
			if (nses!=null){
				String val=nses.get(uri);
				if (val!=null){
					return val;
				}
			}
			return uri;
		}

		protected int deep;

		public DumpAdapter() {
			this(null);
		}

		public DumpAdapter(NodeVisitor nv) {
			this(nv, 0, new HashMap<String,String>());
		}

		public DumpAdapter(NodeVisitor nv, int deep, Map<String,String> nses) {
			this(nv,deep,nses,null);
		}
		/**
		 * super(nv) forwards each event to nv after it is dumped; toXML's root adapter wraps a
		 * plain AxmlVisitor.
		 */
		public DumpAdapter(NodeVisitor nv, int deep, Map<String,String> nses,String tagName) {
            super(nv);
            this.deep = deep;
            this.nses = nses;
            this.tagName=tagName;
        }


		@Override
		public void visitBegin() {
			super.visitBegin();
		}
		
		@Override
		public DumpAdapter visitChild(String ns, String name) {
			// A nonzero countChild makes visitEnd write a separate closing tag instead of "/>".
			// The opening tag is left open here and closed by visitContentEnd.
			countChild++;
			for (int i=0;i<deep;i++) sb.append(indentString);
			sb.append("<");
			if (ns!=null) sb.append(getPrefix(ns)).append(":");
			sb.append(name).append("\n");
            // The child adapter gets deep + 2, the same nses map and the child's own name, so its
            // attributes indent one level under it.
            return new DumpAdapter(super.visitChild(ns, name),
                    deep + 2, nses,name);
        }


		@Override
		public void visitContentAttr(String ns, String name, int resourceId,
				int type, Object obj) {
			axmlNameHelper.putSpecial(name, resourceId);//用于在encoder中把xml中的"name"转换为原始的resourceId
			
			countAttr++;
			// Only the first attribute of a single-line tag is pulled up onto the tag line; later
			// attributes still get their own indented lines.
			boolean singleline=false;
			for(String singleLineTag:singleLineTags){
				if (singleLineTag.equals(tagName)){
					singleline=true;
					break;
				}
			}
			if (countAttr==1 && singleline){//在单行元素的第一个属性时，用于把之前的换行符去掉
				if (sb.charAt(sb.length()-1)=='\n') 
					sb.deleteCharAt(sb.length()-1);
				sb.append(" ");
			}
			else{
				for (int i=0;i<deep;i++) sb.append(indentString);
			}
			if (ns!=null) sb.append(String.format("%s:", getPrefix(ns)));
			
			// Values are written in forms AXMLEncoder parses back. For example, 255 with type 1
			// becomes "@000000ff", 255 with type 16 becomes "255", and 255 with any other
			// non-string, non-boolean code becomes "0x000000ff".
			sb.append(name);
			
			// other value type codes: 16 decimal, 1 reference, otherwise hex
			if (type == TYPE_STRING) {
				sb.append("=\"");
				// Inside a double-quoted value, '"' becomes &quot;, and CR, LF and tab become
				// numeric references.
				strEscaped((String)obj,'\"');
				sb.append("\"");
			}
			else if (type == TYPE_BOOLEAN) sb.append(String.format("=\"%b\"",(Boolean) obj));
			else if (type == 16) sb.append(String.format("=\"%d\"",(Integer) obj));
			else if (type == 1) sb.append(String.format("=\"@%08x\"",(Integer) obj));
			else sb.append(String.format("=\"0x%08x\"",(Integer) obj));
			// Each attribute ends with a newline so the next one starts fresh; visitContentEnd
			// removes the last one.
			sb.append("\n");
			super.visitContentAttr(ns, name, resourceId, type, obj);
		}

		@Override
		public void visitContentEnd() {
			// Removes the trailing newline and closes the opening tag. For example,
			// "<intent-filter\n" becomes "<intent-filter>\n", and with attributes "...
			// android:name=\"x\"\n" becomes "... android:name=\"x\" >\n".
			if (sb.charAt(sb.length()-1)=='\n') sb.deleteCharAt(sb.length()-1);
			if (countAttr>0)
				sb.append(" ");
			sb.append(">\n");
			super.visitContentEnd();
		}

		@Override
		public void visitContentText(int line, String text) {
			// With quote -1, quote characters and CR, LF and tab are kept as they are in element
			// text.
			strEscaped(text,-1);
			super.visitContentText(line, text);
		}

		@Override
		public void visitEnd() {
			// Only child adapters close tags; the root adapter has deep 0 and no tag name. A
			// childless element swaps the ">\n" from visitContentEnd for "/>\n", so "<action
			// a=\"x\" >\n" becomes "<action a=\"x\" />\n". A parent gets a closing tag indented
			// deep - 2, the depth of its opening tag.
			if (tagName!=null && deep>=2){
				if (countChild==0){
					if (sb.charAt(sb.length()-1)=='\n') sb.deleteCharAt(sb.length()-1);
					if (sb.charAt(sb.length()-1)=='>') sb.deleteCharAt(sb.length()-1);
					sb.append("/>\n");
				}
				else {
					for (int i=0;i<deep-2;i++) sb.append(indentString);
					sb.append("</").append(tagName).append(">\n");
				}
			}
			super.visitEnd();
		}

		@Override
		public DumpAdapter visitFirst(String ns, String name) {
			// At deep 0, every nses entry is written into the root tag as xmlns:value="key", each
			// followed by a newline that the attribute layout expects.
			for (int i=0;i<deep;i++) sb.append(indentString);
			sb.append("<").append(name);
			if (deep==0){
				for(Map.Entry<String, String> entry:nses.entrySet()) {
					sb.append(" xmlns:").append(entry.getValue()).append("=\"").append(entry.getKey()).append("\"\n");
				}
			}
            return new DumpAdapter(super.visitFirst(ns, name),
                    deep + 2, nses,name);
        }

		@Override
		public void visitNamespace(String ns, String prefix, int line) {
			// Stored with the prefix argument as key and the ns argument as value, which is the
			// order visitFirst and getPrefix read back.
			nses.put(prefix, ns);
			super.visitNamespace(ns, prefix, line);
		}
	}
	
	
	/**
	 * quote is the quote character that encloses the value, or -1 for element text. With -1,
	 * quotes stay literal and CR, LF and tab are kept as they are.
	 */
	private void strEscaped(String str,int quote){
		char quoteChar=(char) quote;
		for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\':
                    // A backslash is doubled; AXMLEncoder.strUnEscape turns each doubled backslash
                    // back into one.
                    sb.append("\\\\");
                    break;
                case '\"':
                case '\'':
                	// Only the enclosing quote is escaped; inside a double-quoted value, an
                	// apostrophe stays literal.
                	if (c==quoteChar){
                		sb.append(c=='\"' ? "&quot;" : "&apos;");
                		break;
                	}
                	sb.append(c);
                	break;
                case '<':
                	sb.append("&lt;");
                	break;
                case '>':
                	sb.append("&gt;");
                	break;
                case '&':
                	sb.append("&amp;");
                    break;
                case '\r':
                case '\n':
                	if (quote==-1) sb.append(c);
                	else sb.append("&#").append(
                    	(int)c
                    ).append(';');
                	break;
                case '\t':
                	if (quote==-1) sb.append(c);
                	else sb.append("&#").append(
                    	(int)c
                    ).append(';');
                	break;
                default:
                    // '@' and control characters become decimal references, e.g. '@' becomes
                    // "&#64;".
                    if (c < 32 || '@' == c || (c >= 127 && !unicode)) {
                        sb.append("&#").append(
                        	(int)c
                        ).append(";");
                    } else {
                        sb.append(c);
                    }
            }
        }
	}
	
	/**
	 * Reads the document and fills strings with its string pool, in pool order.
	 */
	public static AXMLDecoder read(List<String> strings, InputStream in) throws IOException {
		AXMLDecoder decoder = new AXMLDecoder(in);
		StringItems items = new StringItems();
		// The pool is parsed from the bytes already held, and the returned decoder keeps them for
		// a later write.
		decoder.readStringPool(items);
		for (StringItem item : items) strings.add(item.data);
		return decoder;
	}

	/**
	 * Writes the document with its string pool replaced by strings, which must keep the pool's
	 * count and order. Every other chunk is copied as it is.
	 */
	public void write(List<String> strings, OutputStream out) throws IOException {
		// The pool is parsed here only for its end offset, and the parsed items are discarded.
		int poolEnd = readStringPool(new StringItems());
		ByteArrayOutputStream pool = new ByteArrayOutputStream();
		AxmlWriter.writeStringPool(new DataOut(pool), strings);
		DataOut data = new DataOut(out);
		// Writes a new file header: chunk type, header size 8, and total size. For example, a
		// 1000-byte input whose old pool ends at 408, given a 450-byte new pool, gets 8 + 450 +
		// 592 = 1050.
		data.writeShort(AxmlReader.CHUNK_XML);
		data.writeShort(8);
		data.writeInt(8 + pool.size() + xml.length - poolEnd);
		data.writeBytes(pool.toByteArray());
		// Every byte after the old pool is copied unchanged.
		out.write(xml, poolEnd, xml.length - poolEnd);
	}

	/**
	 * Reads the string pool, the first chunk after the file header, and gives the offset where
	 * that chunk ends.
	 */
	private int readStringPool(StringItems items) throws IOException {
		DataIn in = new DataIn(xml);
		// Skips the 8-byte file header: type, header size and file size.
		in.move(8);
		// Input shorter than 16 bytes cannot hold the file header plus the pool's type,
		// header-size and size fields, so it is rejected before anything is read.
		if (xml.length < 16 || in.readUShortx() != AxmlReader.CHUNK_STRINGS) {
			throw new IOException("no string pool after the binary XML header");
		}
		// The pool's header size is skipped. size counts the whole chunk including its header, so
		// the chunk ends at 8 + size.
		in.readUShortx();
		int size = in.readIntx();
		items.read(in, size);
		return 8 + size;
	}

	public AxmlNameHelper getAxmlNameHelper(){
		return this.axmlNameHelper;
	}
	
	public String toXML() throws IOException {
		// Throws unless the runtime class name starts with "daltazo.axml", so a subclass in another
		// package fails here.
		if (!this.getClass().getName().startsWith("daltazo.axml")){
			throw new IOException("请不要尝试混淆本工具类");
		}
		// Clearing sb stops repeated calls from piling up earlier dumps.
		sb.setLength(0);
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\n")
		  .append("<!-- 警告：此文件由sampledev为Androlua+专门定制提供的AndroidManifest.xml编辑工具生成，请勿用于其他领域。 -->").append("\n");
			AxmlReader rd = new AxmlReader(xml);
			// AxmlReader walks the bytes and calls the root adapter, which has deep 0 and no tag
			// name.
			rd.accept(new DumpAdapter(new AxmlVisitor()));
		return sb.toString();
	}
	
	
}
