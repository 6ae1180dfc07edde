/*
 * Reads the R.java that aapt generated, walks its class headers and int fields in order, and
 * checks each value against the same field of the compiled R class loaded by reflection. A missing
 * class or field, or a different value, fails the test.
 */
package com.pelvara.awaaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * aapt numbers every resource it packs; res/values/public.xml must make those numbers the ones of
 * the kept R class, which the code is compiled against.
 */
public class ResourceIdsTest {

	@Test
	public void everyPackedResourceHasTheKeptId() throws Exception {
		File gen = new File(System.getProperty("aapt.gen", "target/gen"));
		File rJava = new File(gen, "com/pelvara/awaaz/R.java");
		String source = new String(Files.readAllBytes(rJava.toPath()), StandardCharsets.UTF_8);

		// Group 1 matches a class header, which becomes the type for the ints after it; groups 2
		// and 3 match a field name and its hex or decimal value.
		Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);")
				.matcher(source);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			String name = type + "." + m.group(2);
			int kept;
			try {
				kept = Class.forName("com.pelvara.awaaz.R$" + type).getField(m.group(2)).getInt(null);
			} catch (NoSuchFieldException | ClassNotFoundException e) {
				throw new AssertionError(name + " is packed but not in the kept R class");
			}
			assertEquals(name, Integer.toHexString(Integer.decode(m.group(3))), Integer.toHexString(kept));
			checked++;
		}
		// Keeps an empty or unmatched file from passing with nothing checked.
		assertTrue("no resource ids in " + rJava, checked > 0);
	}
}
