/*
 * Loads the system build.prop file from Environment.getRootDirectory() into a Properties table so
 * single keys can be looked up with a default.
 */
package com.zalrolix.wrenda.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProperties {
	
	  private final Properties properties;

	  private BuildProperties() throws IOException {
	    properties = new Properties();
	    // Throws IOException when the file is missing or unreadable, and newInstance passes that
	    // on to its caller.
	    properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
	  }

	  public String getProperty(String name, String defaultValue) {
		    return properties.getProperty(name, defaultValue);
		  }
	  
	  public static BuildProperties newInstance() throws IOException {
	    return new BuildProperties();
	  }
}
