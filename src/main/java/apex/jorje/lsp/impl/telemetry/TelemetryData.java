/*
 * Collects one feature's telemetry as string properties and numeric measures, both seeded with
 * default entries that the add methods overwrite.
 */
package apex.jorje.lsp.impl.telemetry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TelemetryData {

  private static final String EXCEPTION_STRING = "Exception";
  private static final String EXECUTION_TIME_STRING = "ExecutionTime";
  private static final String FEATURE_STRING = "Feature";

  private final Map<String, Long> measures;
  private final Map<String, String> properties;

  public TelemetryData(String featureName) {
    measures = new HashMap<>();
    properties = new HashMap<>();

    // The defaults "None" and -1 mean that no exception and no execution time were recorded.
    properties.put(FEATURE_STRING, featureName);
    properties.put(EXCEPTION_STRING, "None");
    measures.put(EXECUTION_TIME_STRING, -1L);
  }

  public void addExecutionTime(long executionTime) {
    measures.put(EXECUTION_TIME_STRING, executionTime);
  }

  public void add(Throwable throwable) {
    properties.put(EXCEPTION_STRING, ExceptionUtils.getStackTrace(throwable));
  }

  /**
   * An existing key is overwritten, including Feature and Exception.
   */
  public void add(String key, String value) {
    properties.put(key, value);
  }

  public void add(String key, long value) {
    measures.put(key, value);
  }

  /**
   * The live map is returned, so later additions show through to callers.
   */
  public Map<String, String> getProperties() {
    return properties;
  }

  public Map<String, Long> getMeasures() {
    return measures;
  }

  /**
   * Stores the title under "Error" and the stack trace under "Exception", replacing any earlier
   * values.
   */
  public void addError(String title, Throwable throwable) {
    add("Error", title);
    add(throwable);
  }
}
