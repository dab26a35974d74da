/*
 * Parses XML into a node tree and keeps per-parse caches of entities and element declarations.
 * parseDocument clears the caches and the node stack, builds the XmlPart, and then either parses
 * in the calling thread or hands the work to a background thread or the helper's resolver. When it
 * hands the work off, it polls until the document root appears. During a background parse,
 * createNode keeps shallow nodes as ParsedElements and turns deeper ones into ProxyElements. A
 * lazily created child loader later expands each proxy through parseWith, sharing the declaration
 * map and continuing the depth count through depthOffset. The on* callbacks are empty hooks that
 * receive the phase, message, error and declaration events raised during parsing.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Handle;
import com.valsalia.concurrent.ObjectList;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.HashTable;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectBuffer;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.XobjectPool;
import com.valsalia.parser.BaseParser;
import com.valsalia.parser.Token;

/**
 * Implements Runnable so that run() can drive parseLoop on a thread of its own. The scanner,
 * caches, node stack and declaration map are instance state reused from one parse to the next;
 * resetState clears them at the start of both parseDocument and parseWith.
 */
public class XmlLoader extends BaseParser implements Runnable {
    /**
     * Static table built once by IntBytes.toShortTable and shared by every instance;
     * getNameStartTable hands out this same array.
     */
    protected static final short[][] nameStartTable = IntBytes.toShortTable("");

    /**
     * Static table shared by every instance and returned as-is by getNameCharTable.
     */
    protected static final short[][] nameCharTable = IntBytes.toShortTable("");

    /**
     * Static table shared by every instance and returned as-is by getWhitespaceTable.
     */
    protected static final short[][] whitespaceTable = IntBytes.toShortTable("");

    /**
     * the parser core
     */
    protected ParserCore parserCore;

    /**
     * the XmlHelper for parallel parsing
     */
    XmlHelper loader;

    /**
     * the buffer configuration
     */
    BufferConfig config;

    /**
     * the scanner
     */
    XmlScanner scanner;

    /**
     * the xml document.
     */
    XmlPart document;

    /**
     * the table of entities by key and by name
     */
    HashTable documentsByUri = new HashTable(31);

    /**
     * entity cache for type 1
     */
    HashTable externalCache = new HashTable(31);

    /**
     * entity cache for all other types
     */
    HashTable localCache = new HashTable(31);

    /**
     * the base uri
     */
    String baseUri = null;

    /**
     * flag to signify we have to track namespace prefixes
     */
    boolean namespacesEnabled = true;

    /**
     * flag to signify we report the namespaces as attributes.
     */
    boolean namespacePrefixesEnabled = false;

    /**
     * the node stack
     */
    protected ObjectStack nodeStack = new ObjectStack(20);

    /**
     * the pending messages
     */
    protected MessageList pendingEvents = new MessageList();

    /**
     * element declarations by name
     */
    private HashTable nodeMap;

    /**
     * set while parsing on a background thread
     */
    private boolean running;

    /**
     * the node where a partial parse starts
     */
    protected XmlElement currentNode;

    /**
     * the buffer shared by parallel node lists
     */
    private ObjectList sharedBuffer;

    /**
     * depth of the node where a partial parse starts
     */
    private int depthOffset;

    /**
     * the parser for deferred subtrees
     */
    private XmlLoader childLoader;

    /**
     * whether subtrees may be parsed in parallel
     */
    private boolean parallelAllowed;

    /**
     * Returns the static array itself, so every caller and every loader works on one shared table.
     */
    public short[][] getNameStartTable() {
        return nameStartTable;
    }

    public short[][] getNameCharTable() {
        return nameCharTable;
    }

    public short[][] getWhitespaceTable() {
        return whitespaceTable;
    }

    /**
     * Nothing in this class calls this method, and parserCore stays null until it runs, so it must
     * come before parseNode or attachParserCore.
     */
    protected void createParserCore() {
        parserCore = new ParserCore();
    }

    /**
     * Forwards everything to the core. The nodeStack parameter shadows the field of the same name,
     * so the caller decides which stack the core works on.
     */
    public Token parseNode(int phase, BaseParser scanner, ObjectStack nodeStack, int flags)
            throws XmlException {
        return parserCore.parseNode(phase, scanner,
                nodeStack, flags);
    }

    /**
     * These getters return fixed values: 0 for the three modes and 1 for the version. A subclass
     * must override them to report anything else.
     */
    public int getEncodingMode() {
        return 0;
    }

    public int getBufferMode() {
        return 0;
    }

    public int getCacheMode() {
        return 0;
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Hands the core a back reference to this loader and to whatever document is current.
     * parseDocument creates the document, so if this runs before that, the core receives null, or
     * the previous parse's document.
     */
    public void attachParserCore() throws XmlException {
        parserCore.parser = this;
        parserCore.document = document;
    }

    /**
     * Each call pulls exactly one token from this loader's scanner.
     */
    public Token getStreamReader() throws XmlException {
        return scanner.nextToken();
    }


    /**
     * Parses each sample file of a test directory.
     */
    public static void runXmlTests(String args[]) {
        try {
            // One pool, one config and one helper are built once and reused for every file in the
            // list.
            XobjectPool pool = new XobjectPool(1, 6);
            BufferConfig config = new BufferConfig(0, null, null, null);
            XmlHelper loader = new XmlHelper(pool, config);
            // Bare file names, each resolved against the fixed directory prefix in the loop below.
            String files[] = {
                    "hello.xml",
                    "expansion.xml",
                    "test.xml",
                    "userinfo0.xml",
                    "status.xml",
                    "factbook.xml",
                    "Categories.xml",
                    "Employees.xml",
                    "Order_Details.xml",
                    "Orders.xml",
                    "Products.xml",
                    "Shippers.xml",
                    "Suppliers.xml",
                    "Customers.xml",
                    "classpath-tmpl.xml",
                    "site.xml",
                    "namespace-changingprefixes.xml",
                    "namespace-simpleprefixes.xml",
                    "namespaces.xml",
                    "address1.xml",
                    "address2.xml",
                    "build.xml",
                    "MimeTypes.xml",
                    "commands.xml",
                    "symbols.xml",
                    "system.xml",
                    "webadmin.xml",
                    "xindice.xml",
                    "forrest.properties.xml",
                    "maven.xml",
                    "project.xml",
                    "CreateIndex.xml",
                    "CreateTables.xml",
                    "CreateTables3.xml",
                    "InsertData.xml",
                    "LoadTestExample.xml",
                    "LoaderExample1.xml",
                    "configure.xml",
                    "manuals.xml",
                    "extras.xml",
                    "directlinks.xml",
                    "navigation.xml",
                    "OctopusManual.xml",
                    "AccessConf.xml",
                    "",
                    "CsvConf.xml",
                    "DB2Conf.xml",
                    "ExcelConf.xml",
                    "HypersonicSQLConf.xml",
                    "I18nConf.xml",
                    "InformixConf.xml",
                    "InstantDBConf.xml",
                    "MSQLConf.xml",
                    "",
                    "",
                    "OctetstringConf.xml",
                    "OracleConf.xml",
                    "ParadoxConf.xml",
                    "PostgreSQLConf.xml",
                    "QEDConf.xml",
                    "StandardConf.xml",
                    "SybaseConf.xml",
                    "XMLConf.xml",
                    "schema.xml",
                    "ns.xml",
                    "foc-header.xml",
                    "foc-sidebar.xml",
                    "biblio.xml",
                    "header.xml",
                    "mods.xml",
                    "sidebar.xml",
                    "bibquery.xml",
                    "process.xml",
                    "shakespeare.xml",
                    "simple2.xml",
                    "simplequery.xml",
                    "conf.xml",
                    "ant-tasks.xml",
                    "webdefault.xml",
                    "detail_xml.xml",
                    "append.xml",
                    "append_attribute.xml",
                    "append_child.xml",
                    "conditional.xml",
                    "insertafter.xml",
                    "insertafter_big.xml",
                    "insertbefore.xml",
                    "remove.xml",
                    "replace.xml",
                    "update.xml",
                    "variables.xml",
                    "whitespace.xml",
                    "address.xml",
                    "address_big.xml",
                    "items.xml",
                    "PerformanceTest.xml",
                    "mime-types.xml",
                    "antlib.xml",
                    "supdate.xml",
                    "configuration.xml",
                    "credits.xml",
                    "devguide.xml",
                    "documentation.xml",
                    "donations.xml",
                    "examples.xml",
                    "facts.xml",
                    "howtos.xml",
                    "indexing.xml",
                    "login.xml",
                    "performance.xml",
                    "quickstart.xml",
                    "security.xml",
                    "update_ext.xml",
                    "updating.xml",
                    "xquery.xml",
                    "xupdate.xml",
                    "disclaimer.xml",
                    "data.xml",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "UnixShortcutSpec.xml",
                    "shortcutSpec.xml",
                    "ant-test.xml",
                    "build-sign.xml",
                    "examples-setup.xml",
                    "SymbolTableSymbols.xml",
                    "SystemCollection.xml",
                    "",
                    "sitemap.xmap",
                    "collection.xconf",
                    "mondial.xconf",
                    "biblio.rdf",
                    "admin.xml",
                    "webdefaults.xml",
                    "skinconf.xml",
                    "web.xml",
                    "jetty.xml",
                    "REC-xml-20001006.xml",
                    "main.xml",
                    "LoadSQLStatement.xml",
                    "applications.xml",
                    "template.xml",
                    "acknowledge.xml",
                    "install.xml",
                    "dodistinct.xsl",
                    "dojoin.xsl",
                    "getColumnNames.xsl",
                    "getTableRowNode.xsl",
                    "getTableRootNode.xsl",
                    "OctopusDBVendors_2_PDF.xsl",
                    "",
                    "",
                    "jobToDocBookXML.xsl",
                    "OctopusDBVendors_2_HTML.xsl",
                    "collection.xsl",
                    "make-classpath.xsl",
                    "BooksAutoMapTree.oli",
                    "BooksDefinition.oli",
                    "BooksSQLStatement.oli",
                    "CounterColumns.oli",
                    "DataCleaningExample.olj",
                    "DataCleaningTreeLoader.oli",
                    "ExampleCounterColumns.olj",
                    "I18nLoadDefinition.oli",
                    "I18nLoadExample.olj",
                    "I18nWriteDefinition.oli",
                    "I18nWriteExample.olj",
                    "ImportDefinitionCsv.oli",
                    "LoaderAutoMap.olj",
                    "LoaderBinaryExample.olj",
                    "LoaderBinaryTree.oli",
                    "LoaderCsvExample.olj",
                    "LoaderExample1.olj",
                    "LoaderExample2.olj",
                    "LoaderExample3.olj",
                    "LoaderExample4.olj",
                    "LoaderExampleP6spy.olj",
                    "LoaderXMLExample.olj",
                    "TOSBooksDefinition.oli",
                    "",
                    "",
                    "OctopusDbVendors.xsx",
                    "OctopusDbVendors.xsd",
                    "loaderJob.xsd",
                    "databaseConf.xsd",
                    "access.xsd",
                    "content.xsd",
                    "dbfiler.xsd",
                    "group.xsd",
                    "manifest.xsd",
                    "",
                    "session.xsd",
                    "symbols.xsd",
                    "",
                    "user_properties.xsd",
                    "employees1.xml",
                    "schema1.xml",
                    "news.xml",
                    "",
                    "index.xml",
                    "site-updating.xml",
                    "doc-contributing.xml",
                    "guide-internals.xml",
                    "todo.xml",
                    "compilation-unix.xml",
                    "compilation-windows.xml",
                    "installation-tomcat.xml",
                    "upgrading-one-oh.xml",
                    "upgrading-one-one.xml",
                    "",
                    "guide-administrator.xml",
                    "guide-developer.xml",
                    "guide-tools.xml",
                    "guide-user.xml",
                    "guide-xpath.xml",
                    "contributing.xml",
                    "license.xml",
                    "mail.xml",
                    "related.xml",
                    "tabs.xml",
                    "who.xml",
                    "changes.xml",
                    "client.xml",
                    "deployment.xml",
                    "design.xml",
                    "xinclude.xml",
                    "macbeth.xml",
                    "hamlet.xml",
                    "r_and_j.xml",
                    "shakes.xsl",
                    "",
                    "xmlsource.xsl"
            };
            // Every entry is processed in array order, including blank ones.
            for (int i = 0; i < files.length; i++) {
                // The name is appended to a fixed directory, and the full path is printed before
                // parsing starts, so the output shows which file was being read when a failure
                // occurs.
                String file = "d:/test/xml/" + files[i];
                System.out.println(file);
                // Each source is opened with the shared config. Any exception lands in the single
                // catch below, so the files after a failing one are never parsed.
                loader.execute(SourceFactory.open(file, config), null, false);
            }
        } catch (Exception e) {
            // Prints the message first and then the full stack trace of whatever stopped the run.
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Initialize the instance
     */
    public XmlLoader(XmlHelper loader, BufferConfig config) {
        // The helper may be null; parseDocument then parses by itself without a resolver, and
        // createBuffer passes a null resolver to ObjectList.
        this.loader = loader;
        this.config = config;
        // The scanner is bound to this instance once and reused. Later parses only swap its
        // document (parseDocument) or its input (parseWith).
        this.scanner = new XmlScanner(this);
    }


    /**
     * Builds the entity first because its source key is only known after construction. It then
     * checks documentsByUri by that key and then by name, and registers the new entity under both
     * only when both lookups miss. For example, a first call with name "a" stores entity E under
     * "a" and under E's key; a later call with a different source but name "a" returns E and
     * discards the object it just built.
     */
    public Entity getOrCreateDocument(EntityContext uri, String node, String value) throws XmlException {
        ExternalEntity entity = XmlHelper.newEntity(uri, node, value, null, config);
        String key = entity.source.getKey();
        Entity doc = (Entity) documentsByUri.get(key);
        // A hit on the source key wins over the name check, even if the name given now differs
        // from the one stored.
        if (doc != null) return doc;

        // next a 2nd check for the name, if present
        if (node != null && node.length() > 0) {
            // A null or empty name skips this lookup and the name registration below.
            doc = (Entity) documentsByUri.get(node);
            if (doc != null) return doc;
        }

        // register the entity by name and by key
        if (node != null && node.length() > 0) {
            documentsByUri.put(node, entity);
        }
        // Registration by key happens whenever both lookups missed, with or without a name.
        documentsByUri.put(key, entity);

        return entity;
    }

    /**
     * A type of 1 selects externalCache and any other value selects localCache; returns null when
     * the key is absent.
     */
    public Entity getCachedDocument(String key, int type) {
        return (Entity) (type == 1 ?
                externalCache : localCache).get(key);
    }

    /**
     * The first call for a key creates and stores the entity. Later calls with the same key and
     * cache return that first object and ignore their value argument, so the first definition of
     * an entity wins.
     */
    public Entity getOrCreateInternalEntity(String key, String value, int type) throws XmlException {
        // try to find the matching object
        HashTable cache = (type == 1) ?
                externalCache : localCache;
        Entity doc = (Entity) cache.get(key);
        if (doc == null) {
            doc = new InternalEntity(value);
            cache.put(key, doc);
        }
        return doc;
    }

    /**
     * Looks up the caller-supplied key, which can differ from the entity's own source key.
     */
    public ExternalEntity loadCachedDocument(EntityContext uri, String key,
                                             String node, String value, int type) throws XmlException {
        // first try to find the matching object
        HashTable cache = ((type == 1) ?
                externalCache : localCache);
        // On a hit, documentsByUri is left untouched; it was filled when the entity was first
        // created.
        ExternalEntity doc = (ExternalEntity) cache.get(key);

        if (doc == null) {
            // the new object
            doc = XmlHelper.newEntity(uri, node, value, null, config);
            // Cached under the caller's key, and then also registered in documentsByUri by name
            // and by source key so that getOrCreateDocument can find the same object later.
            cache.put(key, doc);

            // also register it by name, if present
            if (node != null && node.length() > 0) {
                documentsByUri.put(node, doc);
            }
            // and by its key
            documentsByUri.put(doc.source.getKey(), doc);
        }
        return doc;
    }

    /**
     * Works like loadCachedDocument, but hands publicId, systemId and desc to newEntity. It
     * registers nothing in documentsByUri, so getOrCreateDocument does not see entities created
     * here.
     */
    public ExternalEntity loadCachedDocumentWithDtd(EntityContext uri, String key,
                                                    String publicId, String systemId, String desc, int type) throws XmlException {
        HashTable cache = ((type == 1) ?
                externalCache : localCache);
        ExternalEntity doc = (ExternalEntity) cache.get(key);
        if (doc == null) {
            doc = XmlHelper.newEntity(uri, publicId, systemId, desc, config);
            cache.put(key, doc);
        }
        return doc;
    }

    // clean the node stack and other variables
    private void resetState() {
        // All three caches are emptied, so an entity from one parse is never returned by a later
        // one.
        documentsByUri.clear();
        externalCache.clear();
        localCache.clear();

        // initialize the nodeMap and childLoader unless a partial parse is running
        if (currentNode == null) {
            nodeMap = new HashTable();
            childLoader = null;
        }

        // Leftover entries would otherwise make nodeStack.size() wrong, and createNode and
        // createBuffer derive node depth from that size.
        nodeStack.clear();

        // The pending messages are only reset when namespace tracking is on; otherwise any earlier
        // entries stay.
        if (namespacesEnabled) pendingEvents.reset();
    }

    protected XmlPart parseDocument(ConnectionInfo conInfo, Handle handle, boolean parallel) throws XmlException {
        try {
            // State is cleared before the settings check, so a rejected configuration still leaves
            // empty caches and an empty node stack.
            this.resetState();

            // check the settings before we perform any work
            this.checkNamespaceSettings();
            try {
                // The new document is handed to the scanner before any token is read.
                this.document = new XmlPart(conInfo, handle, this.config, this.baseUri);
                scanner.setDocument(document);

            } finally {
                // Phase 518 is reported even if building the document or attaching it to the
                // scanner throws.
                onPhase(512, 518);
            }

            // Read later by createBuffer and createNode to decide between plain buffers and nodes
            // and the shared-buffer and proxy variants.
            parallelAllowed = !config.isSingleThreaded();

            // Without a helper, this loader decides by itself whether to use a thread of its own.
            if (loader == null) {
                // large sources are parsed on a background thread
                if (parallel && conInfo.length() > 8*1024*1024) {
                    // wait until at least the document root is scanned
                    Thread t = new Thread(this);
                    // A daemon thread, so an unfinished parse does not keep the JVM running.
                    t.setDaemon(true);
                    t.start();

                    // Polls once per millisecond for the root that createNode sets. An interrupted
                    // sleep is swallowed and not counted, so the 5000-try limit counts only
                    // completed sleeps. Once the root exists, the method returns while the
                    // background thread keeps filling in the tree.
                    int tries = 0;
                    while (document.root == null) {
                        try {
                            Thread.sleep(1);
                            tries++;
                        }
                        catch (InterruptedException e) {
                        }
                        if (tries > 5000) { // 5 seconds elapsed
                            throw new XmlException(2, "3",
                                    "Failed to get a root element in 5 seconds");
                        }
                    }
                }
                // single-thread synchronous parse
                else
                    parseLoop();
            }

            // use parallel module
            else {
                // hand the parse over to the loader and wait for the root
                if (parallel) {

                    // The helper's resolver runs this loader's run() method; here the caller only
                    // waits for the root.
                    loader.resolver.submit(this);
                    int tries = 0;
                    // Also stops waiting when the helper is released, in which case the returned
                    // document may still have no root.
                    while ((document.root == null) &&
                            !loader.isReleased()) {
                        try {
                            Thread.sleep(1);
                            tries++;
                        }
                        catch (InterruptedException e) {
                        }
                        if (tries > 5000) { // 5 seconds elapsed
                            throw new XmlException(2, "3",
                                    "Failed to get a root element in 5 seconds");

                        }
                    }

                }

                else {       // parse immediately
                    parseLoop();
                }
            }
            // On the waiting paths, the document may still be under construction when it is
            // returned.
            return document;

        } catch (XmlException x) {
            // XmlExceptions with one of the three checked codes are passed to onErrorWithCause
            // before being rethrown; any other code is rethrown without being reported.
            if (x.getCode() == "")
                onErrorWithCause(1024, 1026, x.getMessage(), x);
            else if (x.getCode() == "5")
                onErrorWithCause(1024, 1026, x.getMessage(), x);
            else if (x.getCode() == "3")
                onErrorWithCause(1024, 1026, x.getMessage(), x);
            throw x;
        } catch (Throwable t) {
            // Any other failure is reported as a message and rethrown as an XmlException with code
            // "3" and the same message.
            onMessage(1024, 1026, t.getMessage());
            throw new XmlException(2, "3", t.getMessage());
        } finally {
            // Phase 519 is reported on every exit, whether normal, rethrown or wrapped.
            onPhase(512, 519);
        }
    }

    private void checkNamespaceSettings() throws XmlException {
        // Only the combination where both flags are false is rejected; the other three
        // combinations pass.
        if (!namespacesEnabled && !namespacePrefixesEnabled)
            throw new XmlException(2, "3",
                    "'namespaces' and 'namespace prefixes' can not both be false");
    }

    /**
     * Empty event hooks. This class ignores every event it raises through them, so reporting
     * happens only in a subclass that overrides them.
     */
    public void onCharacter(int value0, int value1, char buffer) throws XmlException {
    }

    public void onCharacters(int value0, int value1, char[] buffer, int offset, int len) throws XmlException {
    }

    public void onPhase(int value0, int value1) throws XmlException {
    }

    public void onMessage(int value0, int value1, String text) throws XmlException {
    }

    public void onErrorWithCause(int value0, int value1, String text, XmlException x) throws XmlException {
    }

    public void onTwoStrings(int value0, int value1, String text0, String text1) throws XmlException {
    }

    public void onThreeStrings(int value0, int value1, String text0, String text1, String text2) throws XmlException {
    }

    public void onStringsAndValue(int value0, int value1, String text0, String text1, String text2,
                                  Object value) throws XmlException {
    }

    public void onFiveStrings(int value0, int value1, String text0, String text1, String text2,
                              String text3, String text4) throws XmlException {
    }

    /*
    * turn namespace processing on or off
    */
    private void setNamespaces(boolean value) {
        // Only changes the flag. The check against namespacePrefixesEnabled is made by
        // checkNamespaceSettings at the start of the next parseDocument.
        namespacesEnabled = value;
    }


    protected void emitNode(ElementDecl parent, QName child,
                            Object type, int attributes, String v)
            throws XmlException {
        try {
            // the type is a number or an array starting with one
            int t = 0;
            // The type comes either as a Number or as an array whose first element is a Number.
            // Any other shape throws a ClassCastException, which the XmlException catch below does
            // not handle.
            if (type instanceof Number)
                t = ((Number) type).intValue();
            else
                t = ((Number) ((Object[]) type)[0]).intValue();

            // A null value skips both collapsing and normalization and is stored as null.
            if (v != null) {
                // types 9 and 10 are collapsed before normalizing
                if (t == 9 || t == 10)
                    v = TextUtil.collapse(v);
                v = scanner.normalize(v);
            }


            // The declaration is reported before it is attached, so a hook that throws stops the
            // attachment below.
            this.onFiveStrings(1280, 1281, parent.getName(),
                    child.getRawName(), null, AttributeDecl.typeName(attributes), v);

            // The numeric type t is stored in place of the original type object.
            parent.addAttribute(new AttributeDecl(child, t, null, attributes, v));

        } catch (XmlException x)
        {
            // An XmlException with code "1" drops only this one attribute declaration; any other
            // code propagates to the caller.
            if (x.getCode() != "1")
                throw x;
            // else just ignore this node
            return;
        }
    }

    /**
     * Register a declaration by its name.
     * @param parent the declaration
     */
    void registerNode(ElementDecl parent) {
        // Keyed by getName, the same key findNode uses. nodeMap exists only after resetState, or
        // after createNode hands over the parent's map, so calls before that find it null.
        nodeMap.put(parent.getName(), parent);
    }

    /**
     * Find the declaration registered for a name.
     * @param co the name
     * @return the declaration, null if none found
     */
    ElementDecl findNode(QName co) {
        // Finds a declaration registered by registerNode under the same name, including one
        // registered by a parent or child loader sharing this map.
        return (ElementDecl) nodeMap.get(co.getName());
    }

    /**
     * Reports and clears the pending messages.
     *
     * @throws XmlException
     */
    protected void flushPendingEvents() throws XmlException {
        // The count is taken once, and the messages are reported in list order under codes 512 and
        // 517.
        int c = pendingEvents.size();
        for (int i = 0; i < c; i++) {
            onMessage(512, 517,
                    pendingEvents.get(i));
        }
        // If an overriding onMessage throws, this line is never reached and all the messages stay
        // pending.
        pendingEvents.clear();
    }

    /**
     * Parses the document on a background thread.
     */
    public void run() {
        // Setting running is what makes createNode build ParsedElement and ProxyElement nodes in
        // place of plain XmlElements.
        try {
            // mark this thread as the parser thread
            running = true;

            // run() cannot throw checked exceptions, so failures are only printed below. A thread
            // waiting in parseDocument learns of them only through the document's state, for
            // example a root that never appears before the timeout.
            parseLoop();

        } catch (XmlException x) {
            x.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // unmark this thread
            running = false;
        }
    }

    /**
     * Parse the document down to completion
     *
     * @throws XmlException ...
     */
    private void parseLoop() throws Throwable {
        try {
            // Drives the inherited parse loop, which calls back into createNode, createBuffer and
            // the other hooks here.
            parse();

            // A ParsedElement root with a negative endOffset had no end recorded, so the document
            // ended before its root was closed.
            if (document != null && document.root instanceof ParsedElement) {
                ParsedElement root = (ParsedElement) document.root;
                if (root.endOffset < 0) {
                    throw new XmlException(2, "3",
                            root.getName() + " is not closed.");
                }
            }


        } catch (XmlException exception) {
            // clean up the node stack
            resetNodeState((XmlElement) null);

            // errors are dropped once the loader is released or when the document does not report them
            if (loader != null && loader.isReleased() || !document.failOnError)
                return;
            throw exception;

        } catch (Throwable t) {
            // Non-XML failures get the same stack cleanup but are swallowed only when the helper
            // has been released.
            resetNodeState((XmlElement) null);
            if (loader != null && loader.isReleased())
                return;
            throw t;
        } finally {
            // hand this parser back to the loader
            if (loader != null)
                loader.recycleParser(this);
        }
    }

    /**
     * Marks the given node and the unclosed nodes on the node stack as closed.
     *
     * @param top the top node
     */
    protected void resetNodeState(XmlElement top) {
        // A null or plain XmlElement top is skipped; only a ParsedElement has an endOffset to fix.
        if (top != null
                && top instanceof ParsedElement) {
            ParsedElement parsed =
                    (ParsedElement) top;
            if (parsed.endOffset < 0)
                parsed.endOffset = 0;
        }

        // Walks indices from 0 and stops at the first entry that is not a ParsedElement, so
        // entries after it keep their offsets.
        for (int c = 0; c < nodeStack.size(); c++) {
            XmlElement obj = (XmlElement) nodeStack.get(c);
            if (!(obj instanceof ParsedElement)) break;
            ParsedElement parsed = (ParsedElement) obj;
            if (parsed.endOffset < 0)
                parsed.endOffset = 0;
        }

    } // resetNodeState


    /**
     * Sets the value of a node.
     *
     * @param last the last added node
     * @param val  the parsed value
     */
    protected void applyNodeValue(XmlElement last, Object val) {
        // Passes this loader along so the node can call back into it while taking its value.
        last.setValue(val, this);
    }

    /**
     * return a new buffer based upon the buffer mode
     *
     * @return a buffer
     */
    protected ObjectBuffer createBuffer() {
        // With parallel parsing off, every node gets a plain ObjectArrayList.
        if (parallelAllowed) {
            // The depth is the stack size plus depthOffset. For example, a top-level parse with
            // one open node gives 1 and a shared-store list, while a partial parse with
            // depthOffset 2 and one open node gives 3 and a plain list.
            if ((nodeStack.size() + depthOffset >=
                    3)) {
                return new ObjectArrayList();
            } else {
                // The first shallow call creates the shared list on the config's store and the
                // helper's resolver (null without a helper) and returns that list itself; later
                // shallow calls get a new ObjectList built from it.
                if (sharedBuffer == null) {
                    sharedBuffer =
                            new ObjectList(
                                    config.store, loader == null ? null : loader.resolver, config);
                    return sharedBuffer;
                } else
                    return new ObjectList(sharedBuffer);
            }

        } else // synchronous mode
            return new ObjectArrayList();
    }


    /**
     * Create a new node.
     *
     * @return the new node
     * @param data the node data
     * @param p    the token of the node
     */
    protected XmlElement createNode(QName data,
                                    Token p) {
        // The stack size is the depth of the new node relative to this parse; depthOffset turns it
        // into the depth in the whole document.
        int c = nodeStack.size();

        // a partial parse returns its start node as the root
        if (c == 0 && currentNode != null) return currentNode;
        // Only true inside run(). Synchronous parses build plain XmlElements with no parent link.
        if (running) {
            // the parent node
            ParsedElement parent
                    = (ParsedElement) (c == 0 ?
                    currentNode : nodeStack.get(nodeStack.size() - 1));

            // nodes near the top are parsed in this thread
            if (c + depthOffset < 2 || !parallelAllowed) {
                ParsedElement xnode =
                        new ParsedElement(parent,
                                data, p);
                // Setting the root at depth 0 is what ends the polling loop in parseDocument.
                if (c + depthOffset == 0 && document != null)
                    document.root = xnode;

                return xnode;
            } else {
                // deeper nodes become proxies parsed by a child loader
                if (childLoader == null) {
                    // Created once per loader and reused for every proxy it makes; it gets the
                    // same helper and config.
                    childLoader = new XmlLoader(this.loader, this.config);
                    // the declarations are shared with the child loader
                    childLoader.nodeMap = nodeMap;
                }
                // All proxies from this loader share one child loader, and parseWith is
                // synchronized, so that loader expands one subtree at a time.
                return new ProxyElement(parent,
                                data, childLoader, p);
            }
        } else {
            XmlElement node =
                    new XmlElement(data);

            // the first node becomes the document root
            if (c + depthOffset == 0 && document != null)
                document.root = node;

            return node;
        }
    } // createNode

    /**
     * Parse the subtree of a proxy node from its own data source.
     *
     * @param proxy the proxy node
     * @throws XmlException
     */
    protected synchronized void parseWith(
            ProxyElement proxy) throws XmlException {
        // Set before resetState, so the reset keeps the shared declaration map and the existing
        // child loader.
        currentNode = proxy;
        // Continues the depth count from the proxy's position, which createNode and createBuffer
        // use to decide between proxies and shared buffers.
        this.depthOffset = proxy.getDepth();
        this.resetState();
        try {
            try {
                CharInput s;
                // Three source kinds are handled: a CharStore is wrapped in a range, a
                // SegmentSource cuts its own segment (with the start offset narrowed to int), and
                // anything else is cast to CharRange. Any other type throws a ClassCastException,
                // which the catch at the bottom wraps as an XmlException.
                if (proxy.source instanceof CharStore) {
                    // create a stream from the holder
                    s = new CharRange(
                            (CharStore) proxy.source, proxy.startOffset, proxy.endOffset);
                } else if (proxy.source instanceof SegmentSource) {
                    s =
                            ((SegmentSource) proxy.source).segment(
                                    (int) proxy.startOffset, proxy.endOffset);
                } else {
                    s = new CharRange(
                            (CharRange) proxy.source, proxy.startOffset, proxy.endOffset);
                }
                // Only the input is replaced; the scanner keeps the document it was given earlier.
                scanner.setInput(s);
            } finally {
                // Phase 518 is reported even when opening the range fails.
                onPhase(512, 518);
            }
            // The parse starts at the proxy's range; its first element is handed back as the proxy
            // itself by createNode.
            parse();
        } catch (XmlException x) {
            if (x.getCode() == "")
                onErrorWithCause(1024, 1026, x.getMessage(), x);
            else if (x.getCode() == "5")
                onErrorWithCause(1024, 1026, x.getMessage(), x);
            else if (x.getCode() == "3")
                onErrorWithCause(1024, 1026, x.getMessage(), x);
            // Uses the same reporting rules as parseDocument: the three checked codes go through
            // onErrorWithCause, and the exception is always rethrown.
            throw x;
        } catch (Exception e) {
            onMessage(1024, 1026, e.getMessage());
            throw new XmlException(2, "3", e.getMessage());
        } finally {
            // Phase 519 closes every partial parse, including failed ones.
            onPhase(512, 519);
        }
    } // parseWith()


}
