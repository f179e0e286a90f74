/*
 * Checks that replaceAll replaces each original dash once, even though each replacement itself
 * contains a dash.
 */
package com.bumptech.bumpapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void replaceAllWhenTheReplacementHoldsTheReplacedText() {
		assertEquals("a--b--c", StringUtil.replaceAll("a-b-c", "-", "--"));
	}
}
