package com.peldatec.eve.spring;

import com.peldatec.eve.MessageHandler;
import com.peldatec.eve.ModuleLoader;
import com.peldatec.eve.event.MessageBroadcaster;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class SpringModuleCoreContext extends AnnotationConfigWebApplicationContext
{
  private ModuleLoader loader;

  public SpringModuleCoreContext()
  {
    addBeanFactoryPostProcessor((configurableListableBeanFactory) ->
    {
      // no-op post-processor
    });
  }

  /**
   * Prototype beans that refer to themselves (the import and export beans) get that reference
   * lazily; see PrototypeSelfReferenceResolver.
   */
  @Override
  protected void customizeBeanFactory(DefaultListableBeanFactory beanFactory)
  {
    super.customizeBeanFactory(beanFactory);
    beanFactory.setAutowireCandidateResolver(new PrototypeSelfReferenceResolver());
  }

  /**
   * getMessageBroadcaster.
   *
   * @return MessageBroadcaster bound to this context
   */
  public MessageBroadcaster getMessageBroadcaster()
  {
    MessageHandler bean = getBean(MessageHandler.class);
    // The loader is set on the bean every time it is fetched, so setModuleLoader must be called
    // before any module asks for a broadcaster; otherwise a null loader is set.
    bean.setBroadcaster(loader);
    return bean;
  }

  public void setModuleLoader(ModuleLoader loader)
  {
    this.loader = loader;
  }
}
