/*
 * Rewrites a binary Android manifest held as bytes. The setters record override values, and
 * commit() replays the original bytes from AxmlReader into an AxmlWriter through visitor
 * subclasses that swap attribute values and choose which children are emitted. The root element's
 * attributes, uses-sdk, permission, uses-permission, application and the component elements under
 * it each get their own visitor. One-element arrays carry the state those visitors share during
 * the single pass. commit() must run before any writeTo(), and each commit starts again from the
 * original bytes, so the output of an earlier commit is replaced.
 */
package daltazo.axml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static daltazo.axml.AxmlReader.TYPE_BOOLEAN;
import static daltazo.axml.AxmlReader.TYPE_STRING;

@SuppressWarnings("all")
public class SimpleAxmlEditor {
    /**
     * Input bytes, fixed at construction; every commit() parses these and never mManifestData.
     */
    private final byte[] mManifest;
    /**
     * Output of the last commit(); writeTo refuses to run while this is still null.
     */
    private byte[] mManifestData = null;
    /**
     * Element names under application whose names, labels and provider authorities are rewritten
     * when a package name is set; they are matched ignoring case.
     */
    private final String[] components = {"activity", "activity-alias", "provider", "receiver", "service"};
    /**
     * Subset of the components that may receive an exported attribute when the target SDK set here
     * is 31 or more; provider is not among them.
     */
    private final String[] sdk31ExpectExported = {"activity", "service", "receiver"};
    /**
     * The numeric overrides below use -1 for "not set", and commit replaces an attribute only when
     * its override is zero or more; the string overrides act only when non-null.
     */
    private int mVersionCode = -1;
    private int mMinimumSdk = -1;
    private int mTargetSdk = -1;
    private String mVersionName = null;
    private String mAppName = null;
    private String mPackageName = null;
    private int compileSdkVersion = -1;
    private String compileSdkVersionCodename = null;
    private int platformBuildVersionCode = -1;
    private String platformBuildVersionName = null;
    /**
     * Permissions that replace the uses-permission elements. After setPermissions has been called,
     * even with an empty array, modifyPermission makes commit drop every original uses-permission
     * element.
     */
    private final ArrayList<String> mPermissions = new ArrayList<String>();
    private boolean modifyPermission = false;

    public SimpleAxmlEditor(File axml) throws IOException {
        mManifest = readFile(axml);
    }

    public SimpleAxmlEditor(String axml) throws IOException {
        this(new File(axml));
    }

    /**
     * Reads the stream to its end in 4096-byte blocks; the stream is left open, so closing it
     * stays with the caller.
     */
    public SimpleAxmlEditor(InputStream axml) throws IOException {
        byte[] buf = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int len; (len = axml.read(buf)) != -1; ) {
            bos.write(buf, 0, len);
        }
        mManifest = bos.toByteArray();
    }

    /**
     * Sizes the array from available() and fills it with one read call; the stream is closed in
     * finally even when the read throws.
     */
    public static byte[] readFile(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);

        byte[] tBytes = new byte[fis.available()];
        try {
            fis.read(tBytes);
        } finally {
            fis.close();
        }
        return tBytes;
    }

    /**
     * Streams each parse event from the reader into the writer through the visitors below, stores
     * the finished bytes in mManifestData and returns this for chaining.
     */
    public SimpleAxmlEditor commit() throws IOException {
        AxmlReader manifestReader = new AxmlReader(mManifest);
        final AxmlWriter wr = new AxmlWriter();
        // One-element arrays let the anonymous visitors write shared state during the pass: the
        // application's original label, the manifest's original package and whether the permission
        // list has been emitted.
        final Object[] defaultLabelAppName = {null};
        final String[] oldPackageName = {null};
        final boolean[] workedPermission = {false};
        manifestReader.accept(new AxmlVisitor(wr) {
            @Override
            public NodeVisitor visitFirst(final String ns, final String name) {
                return new NodeVisitor(super.visitFirst(ns, name)) {
                    @Override
                    public NodeVisitor visitChild(String ns, String name) {
                        if (modifyPermission) {
                            if (name.equalsIgnoreCase("uses-permission")) {
                                // The first uses-permission element seen is replaced by one new
                                // element per entry in mPermissions. It and every later original
                                // return null, so none of them is copied; for example, three
                                // originals and a list of two yield two elements.
                                if (workedPermission[0]) return null;
                                workedPermission[0] = true;
                                for (String permission : mPermissions) {
                                    NodeVisitor nv = super.visitChild(ns, name);
                                    // The attribute is written with a null namespace.
                                    nv.visitContentAttr(null, "name", 0x01010003, TYPE_STRING, permission);
                                }
                                return null;
                            }
                        }
                        if (name.equalsIgnoreCase("permission")) {
                            return new NodeVisitor(super.visitChild(ns, name)) {
                                @Override
                                public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
                                    if (name.equalsIgnoreCase("name")) {
                                        // A permission name is always re-emitted as a string. Only
                                        // the DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION suffix is
                                        // carried over onto the new package prefix, when one is set.
                                        type = TYPE_STRING;
                                        if (mPackageName != null && ((String) obj).endsWith(".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")) {
                                            obj = mPackageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                                        }
                                    }
                                    super.visitContentAttr(ns, name, resourceId, type, obj);
                                }
                            };
                        }
                        if (name.equalsIgnoreCase("uses-sdk")) {
                            return new NodeVisitor(super.visitChild(ns, name)) {
                                @Override
                                public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
                                    // Only attributes already present in uses-sdk are changed; a
                                    // missing minSdkVersion or targetSdkVersion is not added.
                                    if (name.equalsIgnoreCase("minSdkVersion") && mMinimumSdk >= 0) {
                                        type = 16;
                                        obj = mMinimumSdk;
                                    } else if (name.equalsIgnoreCase("targetSdkVersion") && mTargetSdk >= 0) {
                                        type = 16;
                                        obj = mTargetSdk;
                                    }
                                    super.visitContentAttr(ns, name, resourceId, type, obj);
                                }
                            };
                        }
                        if (name.equalsIgnoreCase("application")) {
                            // If no uses-permission element came before application, the list is
                            // inserted just before it instead. An empty list inserts nothing, and
                            // originals that appear later are still dropped because the flag is
                            // now set.
                            if (modifyPermission && !workedPermission[0] && mPermissions.size() > 0) {
                                workedPermission[0] = true;
                                for (String permission : mPermissions) {
                                    NodeVisitor nv = super.visitChild(ns, "uses-permission");
                                    nv.visitContentAttr(null, "name", 0x01010003, TYPE_STRING, permission);
                                }
                            }
                            return new NodeVisitor(super.visitChild(ns, name)) {

                                @Override
                                public NodeVisitor visitChild(String ns, final String name) {
                                    // Without a new package name, components pass through
                                    // unchanged, so their names, labels and authorities are kept
                                    // even when setAppName was used.
                                    if (mPackageName == null) {
                                        return super.visitChild(ns, name);
                                    }
                                    for (final String component : components) {
                                        if (name.equalsIgnoreCase(component)) {
                                            boolean needSetExported = false;
                                            // The SDK checked is the one given to setTargetSdk,
                                            // not the manifest's own value; with no override it is
                                            // -1 and no exported attribute is added.
                                            if (mTargetSdk >= 31) {
                                                for (String str : sdk31ExpectExported) {
                                                    if (name.equalsIgnoreCase(str)) {
                                                        needSetExported = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            final boolean onProvider = "provider".equalsIgnoreCase(name);
                                            final boolean finalNeedSetExported = needSetExported;
                                            return new NodeVisitor(super.visitChild(ns, name)) {
                                                // An added exported attribute is true only when the
                                                // component has an intent-filter, and false otherwise.
                                                private boolean hasExported = false, exportedExpectValue = false, suggestExported = false;

                                                @Override
                                                public NodeVisitor visitChild(String ns, String name) {
                                                    // A child element of any kind, not only an
                                                    // intent-filter, marks the component. A component
                                                    // with no children gets no exported attribute.
                                                    if (!hasExported && finalNeedSetExported) {
                                                        if (name.equalsIgnoreCase("intent-filter")) {
                                                            exportedExpectValue = true;
                                                        }
                                                        suggestExported = true;
                                                    }
                                                    return super.visitChild(ns, name);
                                                }

                                                public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
                                                    // An existing exported attribute is passed through
                                                    // untouched, and it prevents visitEnd from adding
                                                    // one.
                                                    if (name.equalsIgnoreCase("exported")) {
                                                        hasExported = true;
                                                        super.visitContentAttr(ns, name, resourceId, type, obj);
                                                        return;
                                                    }
                                                    // Class names are made absolute against the new
                                                    // package: "Main" and ".Main" both become
                                                    // "com.x.Main", while "a.b.Main" is kept as written.
                                                    if (name.equalsIgnoreCase("name") && obj instanceof String) {
                                                        int firstDot = ((String) obj).indexOf(".");
                                                        if (firstDot < 0) {
                                                            obj = mPackageName + "." + obj;
                                                        } else if (firstDot == 0) {
                                                            obj = mPackageName + obj;
                                                        }
                                                        type = TYPE_STRING;
                                                    } else if (name.equalsIgnoreCase("label") && mAppName != null && defaultLabelAppName[0] != null && defaultLabelAppName[0].equals(obj)) {
                                                        type = TYPE_STRING;
                                                        obj = mAppName;
                                                    } else if (onProvider && name.equalsIgnoreCase("authorities") && mPackageName != null && obj instanceof String) {
                                                        // "old.androidx-startup" becomes
                                                        // "com.x.androidx-startup". Every other authority
                                                        // keeps what follows the old package name, or the
                                                        // whole of itself, behind the new one, so no two
                                                        // providers share an authority.
                                                        if (((String) obj).endsWith(".androidx-startup")) {
                                                            obj = mPackageName + ".androidx-startup";
                                                        } else if (((String) obj).startsWith(oldPackageName[0] + ".")) {
                                                            obj = mPackageName + ((String) obj).substring(oldPackageName[0].length());
                                                        } else {
                                                            obj = mPackageName + "." + obj;
                                                        }
                                                        type = TYPE_STRING;
                                                    }
                                                    super.visitContentAttr(ns, name, resourceId, type, obj);
                                                }

                                                @Override
                                                public void visitEnd() {
                                                    // This is checked again at the end because an
                                                    // exported attribute may arrive after the first
                                                    // child was seen.
                                                    if (finalNeedSetExported && !hasExported && suggestExported) {
                                                        super.visitContentAttr("http://schemas.android.com/apk/res/android", "exported", 0x01010010, TYPE_BOOLEAN, exportedExpectValue);
                                                    }
                                                    super.visitEnd();
                                                }
                                            };
                                        }
                                    }
                                    return super.visitChild(ns, name);
                                }

                                @Override
                                public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
                                    if (name.equalsIgnoreCase("label")) {
                                        // The original label is recorded before it is overridden,
                                        // so components can match against it. It may be a string or
                                        // a resource reference.
                                        defaultLabelAppName[0] = obj;
                                    }
                                    // This replacement applies even without a new package name,
                                    // unlike the replacement of component labels.
                                    if (name.equalsIgnoreCase("label") && mAppName != null) {
                                        type = TYPE_STRING;
                                        obj = mAppName;
                                    }
                                    super.visitContentAttr(ns, name, resourceId, type, obj);
                                }
                            };
                        }
                        return super.visitChild(ns, name);
                    }

                    // Handles the root element's attributes. Each matched override replaces both
                    // the value and its type code, so a value that was a resource reference in the
                    // input is written as a literal.
                    public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
                        if (name.equalsIgnoreCase("package") && mPackageName != null) {
                            // The old name is kept for the providers' authorities, which are
                            // rewritten only when a package is set.
                            oldPackageName[0] = String.valueOf(obj);
                            type = TYPE_STRING;
                            obj = mPackageName;
                        } else if (name.equalsIgnoreCase("versionName") && mVersionName != null) {
                            type = TYPE_STRING;
                            obj = mVersionName;
                        } else if (name.equalsIgnoreCase("versionCode") && mVersionCode >= 0) {
                            type = 16;
                            obj = mVersionCode;
                        } else if (name.equalsIgnoreCase("compileSdkVersion") && compileSdkVersion >= 0) {
                            type = 16;
                            obj = compileSdkVersion;
                        } else if (name.equalsIgnoreCase("compileSdkVersionCodename") && compileSdkVersionCodename != null) {
                            type = TYPE_STRING;
                            obj = compileSdkVersionCodename;
                        } else if (name.equalsIgnoreCase("platformBuildVersionCode") && platformBuildVersionCode >= 0) {
                            type = 16;
                            obj = platformBuildVersionCode;
                        } else if (name.equalsIgnoreCase("platformBuildVersionName") && platformBuildVersionName != null) {
                            type = TYPE_STRING;
                            obj = platformBuildVersionName;
                        }
                        super.visitContentAttr(ns, name, resourceId, type, obj);
                    }
                };
            }
        });
        // The writer's bytes are taken only after accept returns, once the whole document has
        // passed through.
        mManifestData = wr.toByteArray();
        return this;
    }

    /**
     * Replaces the application label, and component labels that match it, with a literal string.
     */
    public SimpleAxmlEditor setAppName(String appName) {
        mAppName = appName;
        return this;
    }

    public SimpleAxmlEditor setCompileSdkVersion(int compileSdkVersion) {
        this.compileSdkVersion = compileSdkVersion;
        return this;
    }

    public SimpleAxmlEditor setCompileSdkVersionCodename(String compileSdkVersionCodename) {
        this.compileSdkVersionCodename = compileSdkVersionCodename;
        return this;
    }

    public SimpleAxmlEditor setMinimumSdk(int sdkVersion) {
        mMinimumSdk = sdkVersion;
        return this;
    }

    /**
     * Besides the package attribute, this turns on rewriting of component names, labels and
     * provider authorities, and of the permission suffix, in commit.
     */
    public SimpleAxmlEditor setPackageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    /**
     * Appends to the list, so repeated calls accumulate; the list is never cleared.
     */
    public SimpleAxmlEditor setPermissions(String[] permissions) {
        modifyPermission = true;
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public SimpleAxmlEditor setPlatformBuildVersionCode(int platformBuildVersionCode) {
        this.platformBuildVersionCode = platformBuildVersionCode;
        return this;
    }

    public SimpleAxmlEditor setPlatformBuildVersionName(String platformBuildVersionName) {
        this.platformBuildVersionName = platformBuildVersionName;
        return this;
    }

    /**
     * Besides uses-sdk, a value of 31 or more turns on the exported-attribute rule for components.
     */
    public SimpleAxmlEditor setTargetSdk(int sdkVersion) {
        mTargetSdk = sdkVersion;
        return this;
    }

    public SimpleAxmlEditor setVersionCode(int versionCode) {
        mVersionCode = versionCode;
        return this;
    }

    public SimpleAxmlEditor setVersionName(String versionName) {
        mVersionName = versionName;
        return this;
    }

    /**
     * Opens the file and hands the stream to the overload below, which closes it.
     */
    public void writeTo(File f) throws IOException {
        writeTo(new FileOutputStream(f));
    }

    /**
     * Writes the committed bytes and then closes the stream, even though the caller passed it in;
     * if the state check throws, the stream is not closed.
     */
    public void writeTo(FileOutputStream fos) throws IOException {
        if (mManifestData == null) {
            throw new IllegalStateException("You must call commit() before writeTo()");
        }
        fos.write(mManifestData);
        fos.close();
    }

    public void writeTo(String f) throws IOException {
        writeTo(new File(f));
    }

}
