package com.fenlefen.vary;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of named values whose fields are described by StringField, IntegerField and the like.
 */
public class VariantObject {
  final Map<String, Object> values = new HashMap<String, Object>();
}
