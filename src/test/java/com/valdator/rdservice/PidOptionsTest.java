package com.valdator.rdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The PID options rules that CAPTURE rests on: their error codes and the posh of each finger. */
public class PidOptionsTest {

	@Test
	public void brokenOptionsAnswerAnErrorCodeNotAnException() {
		assertEquals(PidOptions.ERR_INVALID_XML, new PidOptions().parse2("<PidOptions><Opts fCount=\"1\""));
		assertEquals(PidOptions.ERR_NO_OPTS, new PidOptions().parse2("<PidOptions ver=\"1.0\"><Demo/></PidOptions>"));
		assertEquals(PidOptions.ERR_INVALID_NUMBER, new PidOptions().parse2("<PidOptions><Opts fCount=\"two\"/></PidOptions>"));
	}

	@Test
	public void eachFingerGetsAPositionAndCustomOptionsAreRead() {
		PidOptions options = new PidOptions();
		assertEquals(0, options.parse2("<PidOptions ver=\"1.0\"><Opts fCount=\"3\" fType=\"1\" format=\"1\" posh=\"LEFT_INDEX, RIGHT_THUMB\" otp=\"\"/>"
				+ "<Demo><Pi name=\"A\"/></Demo><CustOpts><Param name=\"pass\" value=\"c2VjcmV0\"/></CustOpts></PidOptions>"));
		assertArrayEquals(new String[]{"LEFT_INDEX", "RIGHT_THUMB", "UNKNOWN"}, options.getPosh());
		assertEquals(1, options.getFingerType());
		assertEquals(1, options.getFormat());
		assertEquals(10000, options.getTimeout());
		assertNull(options.getOtp());
		assertEquals("<Demo><Pi name=\"A\"/></Demo>", options.getDemoXml());
		assertEquals("c2VjcmV0", options.getCustomOption("pass"));
		assertNull(options.getCustomOption("newpass"));
	}
}
