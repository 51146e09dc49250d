/*
 * Serves repository data and recipe installs through the CloudifyRestClient methods, and answers
 * each call with a JSON string that wraps the result in a CloudifyRestResult. Browse, read and
 * update go to the CloudifyRepository taken from the injected RepositoryDefinition in init, so
 * init must run first. Install resolves a repository path to a service or application recipe
 * folder and starts the Cloudify CLI asynchronously with a connect-then-install command. It stores
 * that process's output under a generated id, and getInstallOutput later reads the output back by
 * that id while the process may still be running.
 */
package com.mileren.webuistubs;

import com.mileren.webuicommons.CloudifyRestClient;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.cloudifysource.repository.CliOutputResponse;
import org.cloudifysource.repository.CloudifyRepository;
import org.cloudifysource.repository.InstallResponse;
import org.cloudifysource.repository.RepositoryEntry;
import org.cloudifysource.repository.RepositoryTree;
import org.cloudifysource.repository.definitions.RepositoryDefinition;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a stub implmentation of the CloudifyRestClient. It uses a configured CloudifyRepository instance implementation to
 * return repository data.
 */
public class CloudifyRepositoryStub implements CloudifyRestClient {

    /**
     * Milliseconds the install watchdog lets the CLI process run before killing it, so 1800000 ms
     * is 30 minutes.
     */
    private long installTimeout = 1800000;

    private static Logger logger = LoggerFactory.getLogger(CloudifyRepositoryStub.class);
    private RepositoryDefinition repositoryDefinition;
    /**
     * Output buffers of install runs, keyed by the id that install returns; the concurrent map
     * allows install to write while getInstallOutput reads. With UniqueGeneratorMock every run
     * gets id "a", so each install replaces the previous entry.
     */
    public Map<String, MyStreamHandler> installOutput = new ConcurrentHashMap<String, MyStreamHandler>();
    private CloudifyRepository cloudifyRepository;
    private boolean active = true;
    private UniqueIdGenerator uniqueIdGenerator;
    /**
     * Path of the CLI script; it stays null until it is set or until init fills it in.
     */
    private String cliHomedir = null;
    /**
     * REST endpoint that the CLI connects to before installing.
     */
    private String restUrl = "http://127.0.0.1:8100";

    /**
     * Must be called after setRepositoryDefinition and before browse, read or update, which use
     * the repository it stores. When the stub is inactive it returns at once and leaves the
     * repository unset.
     */
    public void init() {
        if (!active) {
            return;
        }
        logger.info("initializing");
        cloudifyRepository = this.repositoryDefinition.manage();

        if (cliHomedir == null) {
            logger.info("initializing cliHomedir to default value");
            // The default is JSHOMEDIR/tools/cli/cloudify.sh, or .bat on Windows, with JSHOMEDIR
            // taken from the system property and otherwise from the environment. If both are
            // missing, join treats the null as empty, which gives /tools/cli/cloudify.sh.
            cliHomedir = toFilePath(System.getProperty("JSHOMEDIR", System.getenv("JSHOMEDIR")), "tools", "cli", toExecutableName("cloudify")
            ).getAbsolutePath();
        } else {
            logger.info("checking cli location from configuration [{}]", cliHomedir);
            // A configured path is only made absolute; a missing file is logged but not rejected,
            // so a bad path shows up only when install runs it.
            final File file = new File(cliHomedir);
            cliHomedir = file.getAbsolutePath();
            if (file.exists()) {
                cliHomedir = file.getAbsolutePath();
                logger.info("cli exists at");
            } else {
                logger.info("configuraion says cli is at [{}] but I cannot find it!", cliHomedir);
            }
        }
        logger.info("cli location is at [{}]", cliHomedir);
    }

    private String toExecutableName(String filename) {
        return filename + "." + (SystemUtils.IS_OS_WINDOWS? "bat" : "sh");
    }

    private File toFilePath(String... args) {
        // Joins the parts with the platform separator, so "a","b" gives a/b on Unix.
        return new File(StringUtils.join(args, File.separator));
    }

    public String testRest() {
        logger.info("testing rest");
        // Yields {"status":"success","response":null}, because Jackson writes null fields.
        return toRestJsonResponse(null);
    }


    /**
     * Converts the response to the Rest format. Rest format is an object containing a status and a response.
     */
    public String toRestJsonResponse(final Object response) {
        try {
            // Status keeps its success default; errors here become exceptions rather than a
            // failure status.
            CloudifyRestResult result = new CloudifyRestResult().setResponse(response);
            ObjectMapper mapper = new ObjectMapper();
            // Field visibility ANY lets Jackson write fields that have no getters, such as
            // RepositoryItem's id and label.
            mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
            // The mixin drops RepositoryTree's parent field, so serialization walks only downward
            // from the root and never from a child back to its parent.
            mapper.getSerializationConfig().addMixInAnnotations(RepositoryTree.class, RepositoryTreeMixin.class);
            return mapper.writeValueAsString(result);
        } catch (Exception e) {
            throw new RuntimeException("unable to convert to rest json response", e);
        }
    }

    /**
     * Carries annotations only: its ignored parent field is applied to RepositoryTree through the
     * mixin registration.
     */
    public static class RepositoryTreeMixin {
        @JsonIgnore
        public RepositoryTree parent;
    }


    public String listRepositories(String userId) {
        logger.info("listing repositories for userId [{}] ", userId);
        List<RepositoryItem> repositories = new ArrayList<RepositoryItem>();
        // Always holds exactly one entry, built from the configured definition, whatever the
        // userId.
        repositories.add(new RepositoryItem().setId(repositoryDefinition.getRepositoryId()).setLabel(repositoryDefinition.getRepositoryName()));
        return toRestJsonResponse(repositories);
    }

    public static enum RecipeType {
        APPLICATION ("install-application", "application.groovy"),
        SERVICE ("install-service", "service.groovy");

        /**
         * Matches by suffix in declaration order, so shop-application.groovy ends with
         * application.groovy and gives APPLICATION; any other name gives null.
         */
        static RecipeType getRecipeTypeByFileName(String fileName) {
            for (RecipeType recipeType : RecipeType.values()) {
                if (fileName.endsWith(recipeType.fileIdentifier)) {
                    return recipeType;
                }
            }
            return null;
        }

        /**
         * CLI command word used in the install command.
         */
        String commandParam;
        /**
         * File name suffix that marks a recipe of this type.
         */
        String fileIdentifier;

        RecipeType(String commandParam, String fileIdentifier) {
            this.commandParam = commandParam;
            this.fileIdentifier = fileIdentifier;
        }
    }

    /**
     * Resolves the repository entry to a file through a fresh manage() call. A directory is
     * replaced by its first *-service.groovy or *-application.groovy file, and the recipe's parent
     * folder is what the CLI installs. Returns the JSON install response at once, before the CLI
     * finishes.
     */
    public String install(final String repositoryUrl, final String fileIdentifier) {
        File file = new File(repositoryDefinition.manage().getFsPath(toEntry(repositoryUrl, fileIdentifier)));
        if (file.isDirectory()) {
            // File.listFiles gives no guaranteed order, so when one folder holds several recipes
            // the file picked may vary.
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith("-service.groovy") || name.endsWith("-application.groovy");
                }
            });
            if (files.length == 0) {
                throw new IllegalArgumentException("no recipe in [" + file + "]");
            }
            file = files[0];
        }

        RecipeType recipeType = RecipeType.getRecipeTypeByFileName(file.getName());
        if (recipeType == null) {
            throw new IllegalArgumentException("not a recipe [" + file + "]");
        }

        String recipePath = file.getParentFile().getAbsolutePath();
        // Backslashes become slashes so that Windows paths fit the CLI command and the
        // lastIndexOf('/') in getApplicationName; for example, C:\repo\shop becomes C:/repo/shop.
        String uniqueInstallId = install(recipeType, recipePath.replaceAll("\\\\","/"));


        return toRestJsonResponse(toInstallResponse(uniqueInstallId, getApplicationName(recipeType, recipePath.replaceAll("\\\\","/"))));
    }

    /**
     * Services report "default", and applications use the last path segment, so /repo/apps/shop
     * gives shop.
     */
    private String getApplicationName(RecipeType recipeType, String recipePath) {
        if (recipeType == RecipeType.SERVICE) {
            return "default";
        }
        return recipePath.substring(recipePath.lastIndexOf('/')+1);
    }

    /**
     * The id must be one that install returned; the output may be partial while the CLI is still
     * running.
     */
    public String getInstallOutput(String uniqueId) {
        return toRestJsonResponse(toCliOutputResponse(installOutput.get(uniqueId).getOutput()));
    }

    /**
     * Logs each CLI line under the given logger name and appends it, with a newline, to a shared
     * buffer.
     */
    public static class MyOutputStream extends LogOutputStream {

        private Logger logger;
        /**
         * Must be set through setOutput before any line arrives, because processLine locks on it.
         */
        StringBuilder output;

        public MyOutputStream(String name) {
            logger = LoggerFactory.getLogger(name);
        }

        @Override
        protected void processLine(String line, int logLevel) {
            logger.info("{}", line);
            // Locks the buffer itself, the same lock MyStreamHandler.getOutput takes, so the
            // stdout and stderr pumps each append whole lines.
            synchronized (output) {
                output.append(line);
                output.append('\n');
            }
        }

        public String getOutput() {
            synchronized (output) {
                return output.toString();
            }
        }

        public MyOutputStream setOutput(StringBuilder output) {
            this.output = output;
            return this;
        }
    }

    /**
     * Routes the process's stdout and stderr through two MyOutputStreams that share one buffer, so
     * getOutput returns both streams interleaved in arrival order.
     */
    public static class MyStreamHandler extends PumpStreamHandler {
        StringBuilder sb = new StringBuilder();
        MyOutputStream output = new MyOutputStream("cli-info ").setOutput(sb);
        MyOutputStream error = new MyOutputStream("cli-error").setOutput(sb);

        @Override
        protected void createProcessOutputPump(InputStream is, OutputStream os) {
            // Ignores the stream handed in and uses the handler's own output stream instead.
            super.createProcessOutputPump(is, output);
        }

        @Override
        protected void createProcessErrorPump(InputStream is, OutputStream os) {
            super.createProcessErrorPump(is, error);
        }

        public String getOutput() {
            synchronized (sb) {
                return sb.toString();
            }
        }

        @Override
        public void start() {
            super.start();
            logger.info("starting");
        }

        @Override
        protected void finalize() throws Throwable {

            logger.info("finalizing");
            super.finalize();
        }

        @Override
        public void stop() {
            super.stop();
            logger.info("stopping");
        }
    }

    /**
     * Adds logging of the exit code or the failure on top of the default handler's bookkeeping.
     */
    public static class MyExecuteResultHandler extends DefaultExecuteResultHandler {

        private static Logger logger = LoggerFactory.getLogger(MyExecuteResultHandler.class);

        @Override
        public void onProcessComplete(int exitValue) {
            logger.info("process completed : " + exitValue);
            super.onProcessComplete(exitValue);
        }

        @Override
        public void onProcessFailed(ExecuteException e) {
            logger.error("process failed", e);
            super.onProcessFailed(e);
        }
    }

    private String install(RecipeType type, String recipePath) {
        // The command string uses ';' to separate CLI commands, so a ';' or line break in the path
        // would start another command.
        if (recipePath.indexOf(';') >= 0 || recipePath.indexOf('\n') >= 0 || recipePath.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("invalid recipe path [" + recipePath + "]");
        }

        final String uniqueId = this.uniqueIdGenerator.generateUniqueId();


        // Builds a string such as connect <restUrl>;install-application /repo/apps/shop, which is
        // passed as one argument to the CLI script.
        final String cliCommand = String.format("connect %s;%s %s", this.restUrl, type.commandParam, recipePath);
        logger.info("running command [{}]", cliCommand);
        CommandLine cmdLine = new CommandLine(this.cliHomedir);
        // Passing false turns off commons-exec quote handling, so the string goes through as is.
        cmdLine.addArgument(cliCommand, false);

        logger.info("running command [{}]", cmdLine.toString());

        DefaultExecuteResultHandler resultHandler = new MyExecuteResultHandler();

        DefaultExecutor executor = new DefaultExecutor();
        ExecuteWatchdog watchdog = new ExecuteWatchdog(installTimeout);
        // Only exit code 0 counts as success; any other code reaches onProcessFailed.
        executor.setExitValue(0);
        executor.setWatchdog(watchdog);
        MyStreamHandler streamHandler = new MyStreamHandler();
        // Registered before execute, so output is available under the id from the first line on.
        installOutput.put(uniqueId, streamHandler);
        executor.setStreamHandler(streamHandler);
        try {
            // With a result handler this call returns without waiting; completion and failure
            // reach MyExecuteResultHandler on another thread.
            executor.execute(cmdLine, null, resultHandler);
        } catch (ExecuteException e) {
            logger.error("Failed to execute process. Exit value: " + e.getExitValue(), e);
            throw new RuntimeException("Failed to execute process. Exit value: " + e.getExitValue(), e);
        } catch (IOException e) {
            logger.error("Failed to execute process", e);
            throw new RuntimeException("Failed to execute process.", e);
        }
        return uniqueId;
    }

    public String browseRepository(final String userId, final String repositoryUrl) {
        RepositoryTree repositoryTree = cloudifyRepository.browse();
        return toRestJsonResponse(repositoryTree);
    }

    public String readRepositoryFile(final String repositoryUrl, final String filePath) {
        logger.info("reading [{}, {}]", repositoryUrl, filePath);
        return toRestJsonResponse(cloudifyRepository.read(toEntry(repositoryUrl, filePath)));
    }

    public RepositoryEntry toEntry(final String repositoryId, final String filePath) {
        RepositoryEntry repositoryEntry = new RepositoryEntry();
        // Splits the path on '/', so apps/shop/shop-application.groovy becomes [apps, shop,
        // shop-application.groovy]; the first argument becomes the repository id.
        repositoryEntry.setFileId(Arrays.asList(filePath.split("/")));
        repositoryEntry.setRepositoryId(repositoryId);
        return repositoryEntry;
    }

    public RepositoryEntry toEntry(final String repositoryId, final String filePath, final String content) {
        RepositoryEntry repositoryEntry = toEntry(repositoryId, filePath);
        repositoryEntry.setContent(content);
        return repositoryEntry;
    }

    public InstallResponse toInstallResponse(String uniqueInstallId, String applicationName) {
        return new InstallResponse().setUniqueInstallId(uniqueInstallId).setApplicationName(applicationName);
    }

    public CliOutputResponse toCliOutputResponse(String rawOutput) {
        return new CliOutputResponse().setRawOutput(rawOutput);
    }


    /**
     * Serialized as {id, label} through the field visibility set in toRestJsonResponse.
     */
    public static class RepositoryItem {
        String id;
        String label;

        public RepositoryItem setId(String id) {
            this.id = id;
            return this;
        }

        public RepositoryItem setLabel(String label) {
            this.label = label;
            return this;
        }
    }

    /**
     * Parses a JSON object into a map; malformed JSON becomes an IllegalArgumentException.
     */
    private Map jsonToMap(String json) {
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String,Object>> typeRef
                = new TypeReference<HashMap<String,Object>>() {};
        try {
            return mapper.readValue(json, typeRef);
        } catch (IOException e) {
            logger.error("unable to parse json to map [{}]", json, e);
            throw new IllegalArgumentException("unable to parse json to map [" + json + "]", e);
        }
    }

    public String updateRepositoryFile(String repositoryUrl, String filePath, String content, String overrideVersion) {
        // The body is JSON whose "content" key holds the new file text. That value must be a
        // string or absent, and when absent the entry gets null content.
        Map map = jsonToMap(content);
        content = (String) map.get("content");
        logger.info("updating [{},{}, {}]", new Object[]{repositoryUrl, filePath, overrideVersion});
        RepositoryEntry entry = toEntry(repositoryUrl, filePath, content);
        // Passed on to the repository's update unchanged.
        entry.setOverrideVersion(overrideVersion);
        return toRestJsonResponse(cloudifyRepository.update(entry));
    }

    public RepositoryDefinition getRepositoryDefinition() {
        return repositoryDefinition;
    }

    public void setRepositoryDefinition(RepositoryDefinition repositoryDefinition) {
        this.repositoryDefinition = repositoryDefinition;
    }

    public void setUniqueIdGenerator(UniqueIdGenerator uniqueIdGenerator) {
        this.uniqueIdGenerator = uniqueIdGenerator;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    public void setCliHomedir(String cliHomedir) {
        this.cliHomedir = cliHomedir;
    }

}
