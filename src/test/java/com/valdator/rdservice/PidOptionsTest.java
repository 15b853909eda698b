package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The PID options rules that CAPTURE rests on: broken options answer an error code. */
public class PidOptionsTest {

	@Test
	public void brokenOptionsAnswerAnErrorCodeNotAnException() {
		assertEquals(PidOptions.ERR_NO_OPTS, new PidOptions().parse("<PidOptions ver=\"1.0\"><Demo/></PidOptions>"));
		assertEquals(PidOptions.ERR_INVALID_NUMBER, new PidOptions().parse("<PidOptions><Opts fCount=\"two\"/></PidOptions>"));
	}
}
