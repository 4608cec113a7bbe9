/*
 * Registers a bean that sets the embedded servlet container's port to 8012; @Controller lets
 * component scanning find this class, so its @Bean method is processed.
 */
package spring;

import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;

@Controller
public class Config
{
	@Bean
	public EmbeddedServletContainerCustomizer containerCustomizer()
	{
		return new EmbeddedServletContainerCustomizer() {
			@Override
			public void customize(ConfigurableEmbeddedServletContainer container)
			{
				// The port is a fixed literal here, not read from configuration.
				container.setPort(8012);
			}
		};
	}
}
