package com.beldetia.ijc.admintool.api.operations;

import com.beldetia.ijc.admintool.spi.OperationException;
import com.beldetia.ijc.admintool.spi.OperationLogger;
import com.beldetia.ijc.admintool.spi.StorageOperation;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Creates JWS files for IJC schemas. The result is one set of files for each IJC schema: an IJP file and a
 * corresponding ZIP file.
 */
public final class CreateJWSFiles extends StorageOperation<Void> {

    public ImmutableList<String> getSchemaIds() {
        return schemaIds;
    }

    public void setSchemaIds(final String... schemaIds) {
        Preconditions.checkNotNull(schemaIds, "schemaIds");
        this.schemaIds = ImmutableList.copyOf(Sets.newLinkedHashSet(Arrays.asList(schemaIds)));
    }

    public void setSchemaIdsForSchemaRefresh(final String... schemaIdsForSchemaRefresh) {
        this.schemaIdsForSchemaRefresh = ImmutableList.copyOf(schemaIdsForSchemaRefresh);
    }

    public void setSchemaRefreshUrl(final String schemaRefreshUrl) {
        this.schemaRefreshUrl = schemaRefreshUrl;
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(final File out) {
        Preconditions.checkNotNull(out, "out");
        this.outputDirectory = out;
    }

    @Override
    protected Void execute(final OperationLogger logger) throws OperationException {
        if (Strings.isNullOrEmpty(getSource())) {
            throw new OperationException("No 'source' database connection string.");
        }

        final boolean localDb = getSource().startsWith(LOCAL_DB_PREF);
        if (Strings.isNullOrEmpty(getSourceUsr()) && !localDb) {
            throw new OperationException("No database username specified.");
        }

        if (Strings.isNullOrEmpty(getSourcePwd()) && !localDb) {
            throw new OperationException("No database password specified.");
        }

        if (this.schemaIds == null || this.schemaIds.isEmpty()) {
            throw new OperationException("No IJC schema ID specified.");
        }

        if (!outputDirectory.isDirectory() || !outputDirectory.exists()) {
            throw new OperationException("No output directory: " + outputDirectory.getAbsolutePath());
        }

        logger.log("Generating JWS files for schemas with ID(s) \"" + schemaIds.toString() + "\"");
        logger.log("Changes will " + (isApply() ? "" : "not ") + "be applied.");

        // one unit per schema plus the setup steps and the final step
        final int totalWorkUnits = schemaIds.size() + 3;
        int workUnitsDone = 1;

        logger.progress("Creating IJC Shared project files", workUnitsDone++, totalWorkUnits);

        logger.progress("Connecting to database", workUnitsDone++, totalWorkUnits);
        final IjsModel model;
        try {
            logger.log("Connecting to database...");
            final IjsManager manager = IjsManager.forUri(getSource(), getSourceUsr(), getSourcePwd());
            final Optional<IjsModel> maybeSrcModel = manager.getSchemaModel();
            if (!maybeSrcModel.isPresent()) {
                throw new OperationException("There is no IJC schema in the database");
            }
            model = maybeSrcModel.get();
            logger.log("Database connection ready!");
        } catch (final IjsStorageAccessException ioe) {
            throw new OperationException("Can't connect to database", ioe);
        }

        final IjcProps ijcPropsBuilder = IjcProps.builder().databaseUrl(getSource()).databaseUser(getSourceUsr())
                .databasePassword(getSourcePwd());

        int totalSchemaProcessed = 0;
        logger.log("----");
        final Map<String, String> schemaIdToSchemaIdForSchemaRefresh = getSchemaIdToSchemaIdForSchemaRefresh();

        this.schemaIds = Ordering.from(String.CASE_INSENSITIVE_ORDER).immutableSortedCopy(this.schemaIds);
        for (final String sid : this.schemaIds) {
            final Optional<IjsItem> maybeSchema = model.findItem(IjsItemRef.get(sid, sid));
            if (!maybeSchema.isPresent()) {
                logger.log("Schema with id \"" + sid + "\" not found!");
                continue;
            }

            final IjsItem schema = maybeSchema.get();
            logger.log("Schema \"" + schema.getName() + "\" with id \"" + sid + "\" found");
            ijcPropsBuilder.ijcSchemaName(schema.getName());
            ijcPropsBuilder.ijcSchemaId(schema.getSchemaId());

            final String schemaRefreshId = schemaIdToSchemaIdForSchemaRefresh.get(schema.getSchemaId());
            if (!Strings.isNullOrEmpty(schemaRefreshId) && !Strings.isNullOrEmpty(schemaRefreshUrl)) {
                ijcPropsBuilder.schemaRefreshId(schemaRefreshId);
                ijcPropsBuilder.schemaRefreshUrl(this.schemaRefreshUrl);
            }

            logger.log("Generating JWS files for schema \"" + schema.getName() + "\"...");

            if (isApply()) {
                logger.progress("Creating JWS files for schema \"" + sid + "\"", workUnitsDone++, totalWorkUnits);
                createIJP(ijcPropsBuilder.build(), schema.getName(), outputDirectory.getAbsolutePath(), getSource(), localDb);
                ++totalSchemaProcessed;
            }

            logger.log("JWS files for schema \"" + schema.getName() + "\" generated succesfully!");
            logger.log("----");
        }

        logger.log("JWS files generated for total " + totalSchemaProcessed + " schemas");
        logger.log("Changes were " + (isApply() ? "" : "not ") + "applied!");
        logger.log(" \n");
        logger.progress("Done", workUnitsDone++, totalWorkUnits);

        return null;
    }

    private Map<String, String> getSchemaIdToSchemaIdForSchemaRefresh() {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        if (this.getSchemaIdsForSchemaRefresh().size() == this.getSchemaIds().size()) {
            for (int i = 0; i < this.getSchemaIds().size(); i++) {
                builder.put(this.getSchemaIds().get(i), this.getSchemaIdsForSchemaRefresh().get(i));
            }
        }
        return builder.build();
    }

    private static final String LOCAL_DB_PREF = "jdbc:derby:";

    private static void createIJP(final Properties props, final String schemaName, final String outFolder, final String
            jdbcUrl, final boolean localDb) {
        try {
            try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFolder +
                    File.separator + schemaName + ".zip"))) {
                try (final PrintWriter ijpOut = new PrintWriter(outFolder +
                        File.separator + schemaName + ".ijp")) {
                    out.putNextEntry(new ZipEntry(".server/"));
                    out.putNextEntry(new ZipEntry(".server/" + schemaName + "/"));
                    addFileToZip(out, ".server/" + schemaName + ".ijs", propsToString(props));
                    if (localDb) {
                        out.putNextEntry(new ZipEntry(".server/" + schemaName + "/db/"));
                        String localDbDir = jdbcUrl.substring(LOCAL_DB_PREF.length());
                        if (localDbDir.contains(";")) {
                            localDbDir = localDbDir.substring(0, localDbDir.indexOf(";"));
                        }
                        if (localDbDir.contains("#")) {
                            localDbDir = localDbDir.substring(0, localDbDir.indexOf("#"));
                        }
                        // Derby resolves a relative database path against derby.system.home, else
                        // against the working directory.
                        final File localDbDirFile = new File(localDbDir).isAbsolute() ? new File(localDbDir)
                                : new File(System.getProperty("derby.system.home", "."), localDbDir);
                        final List<File> fileList = new ArrayList<>();
                        getAllFiles(localDbDirFile, fileList);
                        for (final File f : fileList) {
                            addFileToZip(out, localDbDirFile, f, ".server/" + schemaName + "/db/");
                        }
                    }
                    out.putNextEntry(new ZipEntry(".wbproject/"));
                    addFileToZip(out, ".wbproject/project.properties", "#version\n#Fri Mar 14 11:57:08 CET 2014\nversion=1\nlocal.database.type=derby");

                    final String ijp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<!DOCTYPE prj_configuration PUBLIC \"//IJC//DTD Shared Projects 1.0//EN\" \"http://www.examplesoft.example/instantjchem/dtd/projectConfiguration.dtd\">\n"
                            + "<!-- codebasename must be global in local copy on user machine -->\n"
                            + "<prj_configuration  version=\"1\" >\n"
                            + "   <!-- url is either relative to codebase name or global if contains http:// -->\n"
                            + "   <prj url=\"" + schemaName + ".zip\" name=\"" + schemaName + "\" version=\"1\"/>\n"
                            + "</prj_configuration>\n";
                    ijpOut.print(ijp);
                }
            }
        } catch (final IOException ioe) {
            throw new OperationException("Can't create shared project", ioe);
        }
    }

    private static void getAllFiles(final File dir, final List<File> fileList) {
        final File[] files = dir.listFiles();
        if (files == null) {
            throw new OperationException("Can't read local database directory: " + dir.getAbsolutePath());
        }
        for (final File file : files) {
            fileList.add(file);
            if (file.isDirectory()) {
                getAllFiles(file, fileList);
            }
        }
    }

    private static void addFileToZip(final ZipOutputStream out, final File contentRoot, final File content,
                                     final String zipEntryPrefix) throws IOException {
        // zip entry names use '/' as separator on every platform
        String contentPath = content.getCanonicalPath();
        final String rootPath = contentRoot.getCanonicalPath();
        Preconditions.checkState(contentPath.startsWith(rootPath), "%s is not under %s", content, contentRoot);
        String zipEntryPath = contentPath.substring(rootPath.length() + 1);//+1 for excluding file separator char
        zipEntryPath = zipEntryPath.replaceAll("\\\\", "/");
        if (content.isDirectory()) {
            // directory entries must end with '/'
            char lastChar = zipEntryPath.charAt(zipEntryPath.length() - 1);
            if (lastChar != '/') {
                zipEntryPath += "/";
            }
            final ZipEntry zipEntry = new ZipEntry(zipEntryPrefix + zipEntryPath);
            out.putNextEntry(zipEntry);
            out.closeEntry();
        } else {
            try (final FileInputStream fis = new FileInputStream(content)) {
                final ZipEntry zipEntry = new ZipEntry(zipEntryPrefix + zipEntryPath);
                out.putNextEntry(zipEntry);
                try {
                    final byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) >= 0) {
                        out.write(bytes, 0, length);
                    }
                } finally {
                    out.closeEntry();
                }
            }
        }
    }

    private static void addFileToZip(final ZipOutputStream out, final String fileName, final String content) throws IOException {
        out.putNextEntry(new ZipEntry(fileName));
        final byte[] arr = content.getBytes();
        out.write(arr, 0, arr.length);
    }

    private static String propsToString(final Properties props) throws IOException {
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            props.storeToXML(out, "Generated by Examplesoft Auto-upgrade tool. Do not edit.");
            return out.toString();
        }
    }

    @Override
    protected void renderCommandLine(final StringBuilder sb) throws OperationException {
        if (this.schemaIds != null && !this.schemaIds.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-").append("sid").append(" ");
            for (int i = 0; i < this.schemaIds.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(this.schemaIds.get(i));
            }
        }
        if (this.outputDirectory != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("-").append("out").append(" ")
                    .append('\"').append(this.outputDirectory.getPath()).append('\"');
        }
    }

    private CreateJWSFiles(final StorageOperation.Factory<CreateJWSFiles> factory) {
        super(factory);
    }

    public ImmutableList<String> getSchemaIdsForSchemaRefresh() {
        return schemaIdsForSchemaRefresh == null ? ImmutableList.<String>of() : schemaIdsForSchemaRefresh;
    }

    public static final class Factory extends StorageOperation.Factory<CreateJWSFiles> {

        @Override
        public String getOperationName() {
            return "createJWS";
        }

        @Override
        public String getOperationHint() {
            return "Creates JWS files for IJC schemas";
        }

        @Override
        protected void collectCliOptions(final Options options) {
            OptionBuilder.withArgName("dbusr");
            OptionBuilder.withDescription("Database username.");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("database-user");
            final Option dbUsername = OptionBuilder.create("dbu");
            options.addOption(dbUsername);

            OptionBuilder.withArgName("dbpwd");
            OptionBuilder.withDescription("Database password.");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("database-password");
            final Option dbPassword = OptionBuilder.create("dbp");
            options.addOption(dbPassword);

            OptionBuilder.withArgName("id");
            OptionBuilder.withDescription("IJC schema id");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("schema-id");
            final Option schemaId = OptionBuilder.create("sid");
            options.addOption(schemaId);

            OptionBuilder.withArgName("out");
            OptionBuilder.withDescription("Directory for creation JWS files.");
            OptionBuilder.hasArg();
            OptionBuilder.withLongOpt("output");
            OptionBuilder.isRequired();
            final Option out = OptionBuilder.create("out");
            options.addOption(out);
        }

        @Override
        public CreateJWSFiles getOperation() {
            return new CreateJWSFiles(this);
        }

        @Override
        protected void setUpOperation(final CommandLine cl, final CreateJWSFiles op) {
            if (cl.hasOption("dbu")) {
                op.setSourceUsr(cl.getOptionValue("database-user"));
            }
            if (cl.hasOption("dbp")) {
                op.setSourcePwd(cl.getOptionValue("database-password"));
            }
            if (cl.hasOption("sid")) {
                final String schemaIds = cl.getOptionValue("schema-id");
                if (!Strings.isNullOrEmpty(schemaIds)) {
                    op.setSchemaIds(schemaIds.split(","));
                }
            }
            if (cl.hasOption("out")) {
                op.setOutputDirectory(new File(cl.getOptionValue("output")));
            }
        }
    }

    private ImmutableList<String> schemaIds = null;

    private ImmutableList<String> schemaIdsForSchemaRefresh = null;

    private String schemaRefreshUrl;

    private File outputDirectory = null;
}
