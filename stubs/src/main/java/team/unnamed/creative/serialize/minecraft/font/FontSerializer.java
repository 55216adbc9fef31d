// Replacement for creative's FontSerializer (creative-serializer-minecraft, which Maven Central does not
// serve). It reads only the "space" providers and their advances; providers of other types are left out.
package team.unnamed.creative.serialize.minecraft.font;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.key.Key;
import team.unnamed.creative.font.Font;
import team.unnamed.creative.font.FontProvider;

public final class FontSerializer {
  private FontSerializer() {}

  public static Font deserializeFromJsonString(String json, Key key) {
    List<FontProvider> providers = new ArrayList<>();
    for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("providers")) {
      JsonObject provider = element.getAsJsonObject();
      if (!provider.get("type").getAsString().equals("space")) continue;
      Map<String, Integer> advances = new LinkedHashMap<>();
      provider.getAsJsonObject("advances").entrySet().forEach(e -> advances.put(e.getKey(), e.getValue().getAsInt()));
      providers.add(FontProvider.space(advances));
    }
    return Font.font(key, providers);
  }
}
