/*
 * Declares an empty public class; it has no members at all.
 */
package com.ez.ezdao.api;

public class ParameterInfo {
}
