/*
 * Configures a filter that derives a cache key from a message attribute. It stores the input
 * attribute name and declares it as a required property. It also stores the output attribute name,
 * declaring it as generated only when one is set, for CreateMessageKeyProcessor to read.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

public class CreateMessageKeyFilter extends DefaultFilter
{
    String uniqueAttributeName;
    String outputAttributeName;

    public Class<? extends MessageProcessor> getMessageProcessorClass()
    {
        return CreateMessageKeyProcessor.class;
    }

    public Class getConfigPanelClass() throws ClassNotFoundException
    {
        return Class.forName("com.fenlefen.client.manager.filter.cache.CreateMessageKeyGUIFilter");
    }

    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException
    {
        super.configure(ctx, entity);
        this.uniqueAttributeName = entity.getStringValue("uniqueAttributeName");
        Trace.debug("CreateMessageKeyFilter.configure: uniqueAttributeName=" + uniqueAttributeName);
        // The required input is declared as String, but the processor accepts any non-null value:
        // it hashes the serialized bytes of a Body and the text of anything else.
        this.reqProps.add(new PropDef(entity.getStringValue("uniqueAttributeName"), String.class));

        this.outputAttributeName = entity.getStringValue("outputAttributeName");
    	// Only a configured output name is declared as a generated property.
    	if (outputAttributeName != null) {
            this.genProps.add(new PropDef(outputAttributeName, Object.class));
    	}
    }
}
