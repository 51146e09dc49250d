package com.mileren.webuicommons;

/**
 * The calls a web UI makes of a Cloudify REST client. Each returns the JSON of the call's result.
 */
public interface CloudifyRestClient {

    public String testRest();

    public String listRepositories(String userId);

    public String browseRepository(String userId, String repositoryUrl);

    public String readRepositoryFile(String repositoryUrl, String filePath);

    public String updateRepositoryFile(String repositoryUrl, String filePath, String content, String overrideVersion);

    public String install(String repositoryUrl, String fileIdentifier);

    public String getInstallOutput(String uniqueId);
}
