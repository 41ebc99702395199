/*
 * Holds an entity key that is either fixed or, when it carries an environment expansion string,
 * kept as a selector resolved against a dictionary later. map and substituteAll apply construction
 * and substitution across whole collections through Functional.map.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.Functional;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.store.util.env.EnvExpandEntity;

public class DelayedESPK {
    private Selector<ESPK> delayed;
    private ESPK immediate;
    
    public DelayedESPK(ESPK maybeDelayed) {
        // A non-null expansion string means the key depends on values known only at substitution
        // time.
        String wildcard = EnvExpandEntity.getExpansionString(maybeDelayed);
        if(null != wildcard) {
            delayed = new Selector<ESPK>(wildcard, ESPK.class);
        } else {
            immediate = maybeDelayed;
        }
    }
    
    public DelayedESPK(String wildcard) {
        delayed = new Selector<ESPK>(wildcard, ESPK.class);
    }
    
    public ESPK substitute(final Dictionary d) {
        // Only one of immediate and delayed is set; after the String constructor immediate is
        // null, so the selector is used.
        return null == immediate ? delayed.substitute(d) : immediate;
    }
    
    public static Iterable<DelayedESPK> map(Iterable<ESPK> from) {
        return Functional.map(from, new Functional.Apply<ESPK, DelayedESPK>() {
            @Override
            public DelayedESPK apply(ESPK from) {
                return new DelayedESPK(from);
            }
        });
    }
    
    public static Iterable<ESPK> substituteAll(Iterable<DelayedESPK> delayed, final Dictionary dict) {
        return Functional.map(delayed, new Functional.Apply<DelayedESPK, ESPK>() {
            @Override
            public ESPK apply(DelayedESPK from) {
                return from.substitute(dict);
            }
        });
    }
}
