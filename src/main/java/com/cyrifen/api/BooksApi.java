/*
 * Static calls that fetch book data from an HTTP JSON service and map it into model objects: a
 * page of books, the chapters of a book, the English content blocks of a chapter, and a storage
 * URL for a file name. The three list methods build a query URL ending in the shared version
 * parameter, read a JSON array one element at a time, and return what they have built so far. On
 * IOException or JSONException they print the trace, record the error through ExceptionUtils under
 * the method's name, and return the partial list instead of throwing. A null array from HttpUtils
 * gives an empty list, so an empty result alone does not tell a caller whether the request failed.
 */
package com.cyrifen.api;

import android.content.Context;

import com.cyrifen.model.Book;
import com.cyrifen.model.BookChapter;
import com.cyrifen.model.BookContent;
import com.cyrifen.utils.CommonUtils;
import com.cyrifen.utils.ExceptionUtils;
import com.cyrifen.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksApi {

    /**
     * Appended to every request URL; because it starts with "&", it must follow at least one other
     * query parameter.
     */
    private static String versionParam = "&v=1.0";

    public static ArrayList<Book> getBookList(Context context, int pageIndex) {
        ArrayList<Book> bookArrayList = new ArrayList<>();
        // Page 2, for example, requests "getBooks?page=2&v=1.0" on the service host.
        String urlPath = "https://api.bookreader.example/getBooks?page=" + pageIndex + versionParam;
        try {
            JSONArray jsonArray = HttpUtils.getJSONArrayFromURL(urlPath);
            if (jsonArray == null) {
                return bookArrayList;
            }
            int id, defaultChapterId, orderIndex, flag;
            String title, coverUrl, ossCoverUrl, author, description;
            for (int i = 0; i < jsonArray.length(); i++) {
                // The cast expects each element to be a JSON object; any other element throws
                // ClassCastException, which the catch clauses below do not handle, so it reaches
                // the caller.
                JSONObject object = (JSONObject) jsonArray.get(i);
                // All book fields are read through the CommonUtils helpers, unlike the chapter
                // parser, which reads its id, title and order index with the throwing JSONObject
                // getters.
                id = CommonUtils.getInt(object, "id");
                title = CommonUtils.getString(object, "title");
                coverUrl = CommonUtils.getString(object, "coverUrl");
                ossCoverUrl = CommonUtils.getString(object, "ossCoverUrl");
                defaultChapterId = CommonUtils.getInt(object, "defaultChapterId");
                author = CommonUtils.getString(object, "author");
                description = CommonUtils.getString(object, "description");
                orderIndex = CommonUtils.getInt(object, "orderIndex");
                flag = CommonUtils.getInt(object, "flag");
                Book book = new Book();
                book.setId(id);
                book.setTitle(title);
                // Only the cover URL is trimmed; ossCoverUrl is stored as returned.
                book.setCoverUrl(coverUrl.trim());
                book.setOssCoverUrl(ossCoverUrl);
                book.setDefaultChapterId(defaultChapterId);
                book.setAuthor(author);
                book.setDescription(description);
                book.setOrderIndex(orderIndex);
                book.setFlag(flag);
                bookArrayList.add(book);
            }
        } catch (IOException e) {
            // Books parsed before the failure stay in the list that is returned below.
            e.printStackTrace();
            ExceptionUtils.saveToDatabase(context, e, "getBookList", "");
        } catch (JSONException e) {
            e.printStackTrace();
            ExceptionUtils.saveToDatabase(context, e, "getBookList", "");
        }
        return bookArrayList;
    }

    public static ArrayList<BookChapter> getBookChapterList(Context context, int bookId) {
        ArrayList<BookChapter> bookChapterArrayList = new ArrayList<>();
        String urlPath = "https://api.bookreader.example/getChaptersByBookId?bookId=" + bookId + versionParam;
        try {
            JSONArray jsonArray = HttpUtils.getJSONArrayFromURL(urlPath);
            if (jsonArray == null) {
                return bookChapterArrayList;
            }
            String title;
            int id, orderIndex, status;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                // JSONObject.getInt and getString throw JSONException when a key is missing or has
                // the wrong type; that stops the loop, and the caller gets the chapters parsed
                // before it.
                id = object.getInt("id");
                title = object.getString("title");
                status = CommonUtils.getInt(object, "status");
                orderIndex = object.getInt("orderIndex");
                BookChapter bookChapter = new BookChapter();
                bookChapter.setId(id);
                bookChapter.setTitle(title);
                bookChapter.setOrderIndex(orderIndex);
                // The book id comes from the argument rather than the JSON, so every chapter
                // returned is tied to the requested book.
                bookChapter.setBookId(bookId);
                bookChapter.setStatus(status);
                bookChapterArrayList.add(bookChapter);
            }
        } catch (IOException e) {
            ExceptionUtils.saveToDatabase(context, e, "getBookChapterList", "");
            e.printStackTrace();
        } catch (JSONException e) {
            ExceptionUtils.saveToDatabase(context, e, "getBookChapterList", "");
            e.printStackTrace();
        }
        return bookChapterArrayList;
    }

    public static ArrayList<BookContent> getChapterEnContentList(Context context, int chapterId) {
        ArrayList<BookContent> contentArrayList = new ArrayList<>();
        // The language is always "en"; chapter 7, for example, requests
        // "getContentsByChapterId?chapterId=7&language=en&v=1.0".
        String urlPath = "https://api.bookreader.example/getContentsByChapterId?chapterId="
                + chapterId + "&language=en" + versionParam;
        try {
            JSONArray jsonArray = HttpUtils.getJSONArrayFromURL(urlPath);
            if (jsonArray == null) {
                return contentArrayList;
            }
            int id;
            String content, subTitle, voiceUrl, imageUrl, ossImageUrl;
            // Kept as a boxed Double and passed to the setter unchanged.
            Double imageWidthPercentage;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                id = object.getInt("id");
                content = CommonUtils.getString(object, "content");
                subTitle = CommonUtils.getString(object, "subTitle");
                voiceUrl = CommonUtils.getString(object, "voiceUrl");
                imageUrl = CommonUtils.getString(object, "imageUrl");
                ossImageUrl = CommonUtils.getString(object, "ossImageUrl");
                imageWidthPercentage = CommonUtils.getDouble(object, "imageWidthPercentage");
                BookContent bookContent = new BookContent();
                bookContent.setId(id);
                // As with chapters, the chapter id is taken from the argument, not from the
                // response.
                bookContent.setChapterId(chapterId);
                bookContent.setSubTitle(subTitle);
                bookContent.setContent(content);
                // The voice and image URLs are trimmed, while ossImageUrl is stored as returned.
                bookContent.setVoiceUrl(voiceUrl.trim());
                bookContent.setImageUrl(imageUrl.trim());
                bookContent.setOssImageUrl(ossImageUrl);
                bookContent.setImageWidthPercentage(imageWidthPercentage);
                contentArrayList.add(bookContent);
            }
        } catch (IOException e) {
            ExceptionUtils.saveToDatabase(context, e, "getChapterEnContentList", "");
            e.printStackTrace();
        } catch (JSONException e) {
            ExceptionUtils.saveToDatabase(context, e, "getChapterEnContentList", "");
            e.printStackTrace();
        }
        return contentArrayList;
    }

    public static String getOssUrl(Context context, String fileName) {
        String ossUrl = null;
        // The file name is concatenated without URL encoding, so characters such as "&" or spaces
        // go into the query as they are.
        String urlPath = "https://api.bookreader.example/getOssUrl?fileName=" + fileName + versionParam;
        try {
            // The response body is returned as the URL; if either exception is caught, ossUrl
            // keeps its initial null.
            ossUrl = HttpUtils.getStringResultFromURL(urlPath);
            System.out.println("get ossUrl fileName is: " + fileName + ", oss url is: " + ossUrl);
        } catch (IOException e) {
            ExceptionUtils.saveToDatabase(context, e, "getOssUrl", "");
            e.printStackTrace();
        } catch (JSONException e) {
            ExceptionUtils.saveToDatabase(context, e, "getOssUrl", "");
            e.printStackTrace();
        }
        return ossUrl;
    }

}
