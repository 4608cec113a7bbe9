/*
 * Starts the Spring Boot application in this JVM, checks that an HTTP request to port 8012 gets a
 * response, then closes the context and checks that it is inactive.
 */
package spring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationTest
{
	@Test
	public void serverAnswersOnPort8012AndStopsOnClose() throws Exception
	{
		ConfigurableApplicationContext context = SpringApplication.run(Application.class);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8012/").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Any status passes, even 404, since only a valid HTTP reply is required.
			assertTrue(connection.getResponseCode() > 0);
		}
		finally
		{
			// Closing in finally shuts the server even when the request fails.
			context.close();
		}
		assertFalse(context.isActive());
	}
}
