package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the beans of a pool's connection providers.
 */
public class PoolConnectionProviderConfigurationBeanFactory
{
    private final SimpleLogger logger;

    public PoolConnectionProviderConfigurationBeanFactory(SimpleLogger logger)
    {
        this.logger = logger;
    }

    /**
     * @return the beans by provider name, in the order of the list; of two providers of one name
     * the first is kept and the second is logged as a warning and left out
     */
    public Map<String, PoolConnectionProviderConfigurationBean> createBeans(List<PoolConnectionProviderConfigurationDescriptor> descriptors)
    {
        Map<String, PoolConnectionProviderConfigurationBean> beans = new LinkedHashMap<String, PoolConnectionProviderConfigurationBean>();
        for (PoolConnectionProviderConfigurationDescriptor descriptor : descriptors)
        {
            PoolConnectionProviderConfigurationBean bean = new PoolConnectionProviderConfigurationBean(descriptor);
            if (beans.containsKey(bean.getDefaultKeyValue()))
                logger.warning(MessageFormat.format(MsgHandler.getString("650", "Connection provider {0} is named twice; the second one is left out."), bean.getDefaultKeyValue()));
            else
                beans.put(bean.getDefaultKeyValue(), bean);
        }
        return beans;
    }
}
