/*
 * Uses Jsoup to pull what a chat comment's HTML carries. parseComments returns the color and text
 * of a font tag, or null when there is none. parseIMG sorts images by the first img src: face
 * images become "[img]" placeholders plus their ids, and an uploaded image gives its src. Any
 * other input gives null.
 */
package com.alteto.livestreamplayer.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JsoupHtml {
	//对获取到的未处理的html进行解析
	public String[] parseComments(String comment) {
		String[] arr = null;
		Document doc = Jsoup.parse(comment);
		Elements elements = doc.getElementsByTag("font");
		//判断xml文档内是否有font字样的标签
		if (elements.size()>0) {
			String color = "";
			String text = "";
			// Each pass overwrites color and text, so only the last font tag's values are
			// returned.
			for(Element element:elements){
				  color = element.attr("color");
				  text = element.text();
			}
			arr = new String[] { color, text };
		}
		return arr;
	}

	public Object[] parseIMG(String comment) {
		Object[] obj = null;
		String method = "";
		Document doc = Jsoup.parse(comment);
        Elements elements_img = doc.getElementsByTag("img");
       
		if (elements_img.size() > 0) {
			String src_judge = elements_img.get(0).attr("src");
			if (src_judge.contains("face/images/face")) {
				method = "emoji";
				String[] emoji_id_array = new String[elements_img.size()];
				int i = 0; 
				for (Element ele : elements_img) {
					// The face number is the file name, whatever the path before it.
					String src = ele.attr("src");
					String emoji_id = src.substring(src.lastIndexOf('/') + 1);
					emoji_id =emoji_id.replace(".gif", "");
					emoji_id_array[i] = emoji_id;
					// Rebuilds the tag in the comment's own form, with single quotes and a
					// self-closing end, so that replaceFirst can match it.
					String tagHtml =ele.toString().replace("\">", "' />");
					tagHtml = tagHtml.replace("\"", "'");
					comment  = comment.replaceFirst(tagHtml, "[img]"); 
					i++;
				}   
				// Ids are in document order, one per "[img]" placeholder.
				obj = new Object[] { method, comment, emoji_id_array };
			}else if (src_judge.contains("http://media.example/UploadFile/")){
				method = "uploadIMG";
				 comment = elements_img.get(0).attr("src"); 
				obj = new Object[] { method, comment};
			}
		}
		return obj;
	}
}
