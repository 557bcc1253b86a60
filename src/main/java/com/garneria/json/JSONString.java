package com.garneria.json;

/**
 * Implemented by classes that produce their own JSON text.
 *
 */
public interface JSONString {
    /** The toJSONString method allows a class to produce its own JSON serialization.
     *
     * @return Return a string in JSON format.
     */
    public String toJSONString();
}
