/*
 * Holds two constant int arrays of attribute ids: appAttrs with seven entries and
 * frameworkAndAppAttrs with ten.
 */
package attrs;

/**
 * Attribute id arrays.
 */
public abstract class AttrIds {
  public static final int[] appAttrs = {
    2130903230,
    2130903231,
    2130903232,
    2130903233,
    2130903234,
    2130903235,
    2130903236
  };

  public static final int[] frameworkAndAppAttrs = {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130903228,
    2130903237,
    2130903238,
    2130903239,
    2130903497
  };
}
