/*
 * Holds one static Spring context, loaded from eve.xml when the class initializes, and hands out
 * its ReportViewer bean by type; reset closes and reloads that context.
 */
package com.peldatec.common;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class EveFactory {
	private static String SPRING_CONFIG_FILENAME = "eve.xml";
	private static ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(SPRING_CONFIG_FILENAME);
	
	public static ReportViewer createReportViewer() {
		return context.getBean(ReportViewer.class);
	}
	
	public static void reset(){
		if (context != null) {
			context.close();
		}
		context = new ClassPathXmlApplicationContext(SPRING_CONFIG_FILENAME);
	}
}
