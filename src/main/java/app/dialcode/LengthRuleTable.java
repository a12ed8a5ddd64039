package app.dialcode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a bot card's validation format against one table of range rules and gives the range
 * text ("min-max" or "max") as group 1. MIN_MAX_RULES are numeric values whose digit count lies in
 * the range ("numeric(3-5)", "digits:4"); LENGTH_RULES are any text whose length lies in it
 * ("length(2-10)", "chars:8").
 */
public class LengthRuleTable {

  public static final String MIN_MAX_RULES = "(?i)^\\s*(?:numeric|digits)\\s*[:(]?\\s*(\\d+(?:\\s*-\\s*\\d+)?)\\s*\\)?\\s*$";
  public static final String LENGTH_RULES = "(?i)^\\s*(?:length|chars)\\s*[:(]?\\s*(\\d+(?:\\s*-\\s*\\d+)?)\\s*\\)?\\s*$";

  private final Pattern pattern;
  private Matcher matcher;

  public LengthRuleTable(String rules) {
    this.pattern = Pattern.compile(rules);
  }

  public boolean matches(String format) {
    matcher = pattern.matcher(format == null ? "" : format);
    return matcher.matches();
  }

  public String group(int index) {
    return matcher.group(index);
  }
}
