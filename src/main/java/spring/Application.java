package spring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the Spring Boot application, so the embedded server gets the port set in Config.
 */
@SpringBootApplication
public class Application
{
	public static void main(String[] args)
	{
		// The arguments are passed on, so Spring can read property overrides from the command
		// line.
		SpringApplication.run(Application.class, args);
	}
}
