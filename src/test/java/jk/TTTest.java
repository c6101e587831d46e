/*
 * Runs TT's main in its own JVM with computername set to PUMP01, then checks everything it prints.
 */
package jk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TTTest {
	@Test
	public void printsComputerNameThenMapWithNullKeys() throws Exception {
		try (Program tt = new Program(TT.class, "computername", "PUMP01")) {
			assertEquals("PUMP01\n{null=null, a=null}\n", tt.await("{null=null, a=null}"));
		}
	}
}
