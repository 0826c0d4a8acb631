/*
 * Starts a Spring application context from the single path given on the command line. It tries the
 * path on the classpath first and, if that throws BeanDefinitionStoreException, as a filesystem
 * path. It then keeps the main thread sleeping forever so the process stays up.
 */
package com.elratix.cache.util;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Main {
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: Main <spring config file>");
			System.exit(-1);
		}
		try {
			System.out.println("Trying spring config file as a classpath reference...");
			new ClassPathXmlApplicationContext(args[0]);
		} catch (BeanDefinitionStoreException fnf) {
			System.out.println("Spring config file not available as a classpath reference: " + fnf);
			System.out.println("Trying spring config file as a file reference...");
			// A failure here is not caught, so it ends main before the keep-alive loop is reached.
			new FileSystemXmlApplicationContext(args[0]);
		}
        System.out.println("Spring context is running...");
        System.out.flush();
		// Keep the process alive while the Spring context runs.
		while(true) {
			try {
			    Thread.sleep(10000L);
            } catch(InterruptedException e) {
			    e.printStackTrace();
            }
        }
	}
}
