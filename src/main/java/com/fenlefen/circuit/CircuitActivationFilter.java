/*
 * Configures a filter that activates a bound circuit. configure locates the binding, compiles each
 * InputPropertyDefinition child into a typed Selector keyed by name, and records every wildcard
 * those selectors reference as a required property. It also builds an AFContext from two Boolean
 * selectors read from the entity. The processor reads attrs, boundCircuit and that context at run
 * time, and the generated properties reported are the bound circuit's.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.SolutionPackModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CircuitActivationFilter extends VariablePropertiesFilter {

    /**
     * The processor and GUI classes are resolved by name when asked for, so they only need to be
     * loadable at that point.
     */
    private static final String GUI_CLASS = "com.fenlefen.client.manager.filter.CircuitActivationGUIFilter";
    private static final String PROC_CLASS = "com.fenlefen.circuit.CircuitActivationProcessor";


    public BoundCircuit boundCircuit;

    protected Map<String, Selector<?>> attrs = new HashMap<String, Selector<?>>();

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
        return Class.forName(PROC_CLASS).asSubclass(MessageProcessor.class);
    }

    @Override
    public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
        return Class.forName(GUI_CLASS).asSubclass(FilterContainerImpl.class);
    }

    protected AFContext afc;

    @Override
    public Set<PropDef> getGenProps() {
        // An empty set when no binding was found, so callers always get a set.
        return this.boundCircuit == null ? new HashSet<PropDef>() : this.boundCircuit.getGeneratedProps();
    }

    public AFContext getAFContext() {
        return this.afc;
    }

    /**
     * Holds the selectors that decide whether the circuit path and outbound transactions are
     * recorded for one activation.
     */
    public class AFContext {
        Selector<Boolean> recordCircuitPath;
        Selector<Boolean> recordOutboundTxns;

        public AFContext(Selector<Boolean> recordCircuitPath, Selector<Boolean> recordOutboundTxns) {
            this.recordCircuitPath = recordCircuitPath;
            this.recordOutboundTxns = recordOutboundTxns;
            CircuitActivationFilter.this.boundCircuit = CircuitActivationFilter.this.boundCircuit;
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        // A missing binding is only logged; configuration continues and the processor returns
        // false at run time.
        boundCircuit = SolutionPackModule.findBoundCircuitFromActivationFilter(entity);

        if (boundCircuit == null)
            Trace.error("Filter '" + PortableESPK.toPortableKey(ctx.getStore(), entity.getPK()).toShorthandString() + "' could not locate its bound circuit");

        for (ESPK propertyKey : ctx.listChildren(entity.getPK(), ctx.getTypeForName("InputPropertyDefinition"))) {
            Entity prop = ctx.getEntity(propertyKey);
            String name = prop.getStringValue("name");
            try {
                // The type attribute must name a loadable class; the selector is built for results
                // of that class.
                Selector<Object> value = new Selector(prop.getStringValue("selector"), Class.forName(prop.getStringValue("type")));
                attrs.put(name, value);
                Trace.info("getting wildcards in " + value.getLiteral());
                for (String wildcard : value.getWildcardRefs()) {
                    Trace.info("added " + wildcard);
                    // Each wildcard is required as Object, since its type is not known here.
                    reqProps.add(new PropDef(wildcard, Object.class));
                }
            } catch (Exception cce) {
                Trace.error("class cast exception setting parameters to bound circuit", cce);
            }
        }

        this.afc = new AFContext(new Selector(entity.getStringValue("recordCircuitPath"), Boolean.class),
                                 new Selector(entity.getStringValue("recordOutboundTxns"), Boolean.class));
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
