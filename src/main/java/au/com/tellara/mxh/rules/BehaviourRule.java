package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.mbo.FakeMbo;

import psdi.util.MXException;

/**
 * A behaviour rule. All methods default to no-op; implement only what the rule needs.
 * Throw psdi.util.MXException to reject the action.
 */
public interface BehaviourRule {

  /**
   * Every rule must supply its spec. All hooks below are optional.
   */
  RuleSpec spec();

  /**
   * The value arrives as an untyped Object, so a rule must check its type before using it.
   */
  default void beforeSetValue(RuleCtx c, FakeMbo m, String attr, Object value) throws MXException {}
  default void afterSetValue(RuleCtx c, FakeMbo m, String attr, Object value) throws MXException {}
  default void beforeStatusChange(RuleCtx c, FakeMbo m, String from, String to) throws MXException {}
  default void afterStatusChange(RuleCtx c, FakeMbo m, String from, String to) throws MXException {}
  default void beforeDelete(RuleCtx c, FakeMbo m) throws MXException {}
  default void beforeSave(RuleCtx c, FakeMbo m) throws MXException {}
}
