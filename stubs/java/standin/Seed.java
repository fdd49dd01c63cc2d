// Stand-in for the host: Confluence can't be had here, so this fills its store from a seed file.
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.manager.DefaultPluginManager;
import com.atlassian.user.User;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the seed: users (with an optional superUser flag), spaces with their grants, pages, blog
 * posts, attachments, plugins and an optional object of global settings (name to boolean), which
 * go into the global Bandana context.
 */
public class Seed {
    public static void load(String file, UserAccessor userAccessor, SpaceManager spaceManager, PageManager pageManager,
            AttachmentManager attachmentManager, DefaultPluginManager pluginManager, BandanaManager bandanaManager) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (Object entry : seed.getJSONArray("users")) {
            JSONObject user = (JSONObject) entry;
            userAccessor.addUser(new User(user.getString("name"), user.getString("fullName"), user.optString("email", null), user.getString("password")),
                    strings(user.getJSONArray("groups")), user.optBoolean("superUser"));
        }
        for (Object entry : seed.getJSONArray("spaces")) {
            JSONObject spaceSeed = (JSONObject) entry;
            Space space = spaceManager.addSpace(new Space(spaceSeed.getString("key")));
            for (Permission permission : Permission.values())
                space.getGrants(permission).addAll(strings(spaceSeed.optJSONArray(permission.name().toLowerCase())));
            for (Object page : spaceSeed.getJSONArray("pages"))
                attach(pageManager.addContent(new Page(pageManager.nextId(), space, ((JSONObject) page).getString("title"))), (JSONObject) page, attachmentManager);
            for (Object post : spaceSeed.getJSONArray("blogPosts")) {
                String[] day = ((JSONObject) post).getString("date").split("-");
                Calendar posted = new GregorianCalendar(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
                attach(pageManager.addContent(new BlogPost(pageManager.nextId(), space, ((JSONObject) post).getString("title"), posted)), (JSONObject) post, attachmentManager);
            }
        }
        for (Object entry : seed.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) entry;
            pluginManager.installPlugin(plugin.getString("key"), plugin.getBoolean("enabled"), strings(plugin.getJSONArray("modules")));
        }
        JSONObject settings = seed.optJSONObject("globalSettings");
        if (settings != null)
            for (String name : settings.keySet())
                bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, name, settings.getBoolean(name));
    }

    private static void attach(ContentEntityObject content, JSONObject seed, AttachmentManager attachmentManager) {
        for (Object entry : seed.getJSONArray("attachments")) {
            JSONObject attachment = (JSONObject) entry;
            attachmentManager.saveAttachment(content, attachment.getString("fileName"), attachment.getString("contentType"),
                    attachment.getString("text").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); ++i)
            strings.add(array.getString(i));
        return strings;
    }
}
