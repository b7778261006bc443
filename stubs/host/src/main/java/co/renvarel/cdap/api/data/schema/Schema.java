package co.renvarel.cdap.api.data.schema;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host platform's schema type: simple types and records, written as JSON by
 * toString() and read back by parseJson().
 */
public final class Schema {

  /**
   * The kinds of schema.
   */
  public enum Type { NULL, BOOLEAN, INT, LONG, FLOAT, DOUBLE, BYTES, STRING, RECORD }

  /**
   * A named field of a record.
   */
  public static final class Field {
    private final String name;
    private final Schema schema;

    private Field(String name, Schema schema) {
      this.name = name;
      this.schema = schema;
    }

    public static Field of(String name, Schema schema) {
      return new Field(name, schema);
    }
  }

  private final Type type;
  private final String recordName;
  private final List<Field> fields;

  private Schema(Type type, String recordName, List<Field> fields) {
    this.type = type;
    this.recordName = recordName;
    this.fields = fields;
  }

  public static Schema of(Type type) {
    return new Schema(type, null, null);
  }

  public static Schema recordOf(String name, Field... fields) {
    return new Schema(Type.RECORD, name, Arrays.asList(fields));
  }

  public static Schema parseJson(String json) throws IOException {
    try {
      return fromJson(new JsonParser().parse(json));
    } catch (RuntimeException e) {
      throw new IOException("Invalid schema: " + json, e);
    }
  }

  /**
   * Only a type-name string or a record object is read; the platform's Schema also handles arrays,
   * maps, enums and unions, but here a union's JSON array or an object without fields fails, and
   * parseJson reports it as IOException.
   */
  private static Schema fromJson(JsonElement json) {
    if (json.isJsonPrimitive()) {
      return of(Type.valueOf(json.getAsString().toUpperCase(Locale.ROOT)));
    }
    JsonObject record = json.getAsJsonObject();
    List<Field> fields = new ArrayList<>();
    for (JsonElement field : record.getAsJsonArray("fields")) {
      JsonObject object = field.getAsJsonObject();
      fields.add(Field.of(object.get("name").getAsString(), fromJson(object.get("type"))));
    }
    return new Schema(Type.RECORD, record.get("name").getAsString(), fields);
  }

  private JsonElement toJson() {
    if (type != Type.RECORD) {
      return new JsonPrimitive(type.name().toLowerCase(Locale.ROOT));
    }
    JsonArray jsonFields = new JsonArray();
    for (Field field : fields) {
      JsonObject object = new JsonObject();
      object.addProperty("name", field.name);
      object.add("type", field.schema.toJson());
      jsonFields.add(object);
    }
    JsonObject record = new JsonObject();
    record.addProperty("type", "record");
    record.addProperty("name", recordName);
    record.add("fields", jsonFields);
    return record;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }
}
