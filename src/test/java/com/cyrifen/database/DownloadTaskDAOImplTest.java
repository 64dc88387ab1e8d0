/*
 * Robolectric tests of the insert, query, update and delete paths of DownloadTaskDAOImpl. Items
 * come from item() and differ only in url and tag. insertDownloadTask returns the item with a
 * fresh UUID task id, and the later queries and deletes are keyed on that id or on the url tag.
 */
package com.cyrifen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrifen.model.DownloadItem;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskDAOImplTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own DAO on the
     * Robolectric application.
     */
    private final DownloadTaskDAOImpl dao = new DownloadTaskDAOImpl(RuntimeEnvironment.getApplication());

    /** Download tasks: insert gives a new UUID task id; the task is read back by id, url tag, time and in all. */
    @Test
    public void insertAndQueries() throws InterruptedException {
        DownloadItem a = dao.insertDownloadTask(item("https://files.example/a.wav", "tagA"));
        DownloadItem c = dao.insertDownloadTask(item("https://files.example/c.wav", "tagC"));
        // The two sleeps place time strictly after c's insert and before b's, so queryByTime(time)
        // finds only b.
        Thread.sleep(5);
        long time = System.currentTimeMillis();
        Thread.sleep(5);
        DownloadItem b = dao.insertDownloadTask(item("https://files.example/b.wav", "tagA"));
        // Parsing with UUID.fromString and printing again gives back the same string only for a
        // canonical UUID.
        assertEquals(a.getTaskId(), UUID.fromString(a.getTaskId()).toString());
        assertNotEquals(a.getTaskId(), b.getTaskId());

        DownloadItem read = dao.queryDownloadTaskById(a.getTaskId());
        assertEquals(a.getTaskId(), read.getTaskId());
        assertEquals("https://files.example/a.wav", read.getUrl());
        assertEquals(2, read.getSourceType());
        assertEquals("tagA", read.getUrlTag());
        assertEquals("720p", read.getQualityLabel());
        assertEquals(4096L, read.getFileSize());
        assertEquals("128k", read.getBitrate());
        assertEquals("44100", read.getFrequency());
        assertEquals("/downloads/out", read.getOutputFilePath());
        assertEquals("a.wav", read.getOutputName());
        assertEquals(30, read.getProgressStatus());
        // item() sets neither createTime nor lastModified, so insert stamps both.
        assertTrue(read.getCreateTime() > 0 && read.getLastModified() >= read.getCreateTime());
        assertNull(dao.queryDownloadTaskById("no-such-task"));

        assertEquals(2, dao.queryByUrlTag("tagA").size());
        assertTrue(dao.queryByUrlTag("tagZ").isEmpty());
        List<DownloadItem> recent = dao.queryByTime(time);
        assertEquals(1, recent.size());
        assertEquals(b.getTaskId(), recent.get(0).getTaskId());
        // A query at b's own lastModified finds nothing, so queryByTime returns only rows strictly
        // newer than the given time.
        assertTrue(dao.queryByTime(recent.get(0).getLastModified()).isEmpty());
        assertEquals(3, dao.queryAll().size());
        assertEquals(c.getTaskId(), dao.queryByUrlTag("tagC").get(0).getTaskId());
    }

    /** Download tasks: update rewrites the stored task; delete by id removes one task, delete by tag all that share it. */
    @Test
    public void updateAndDeletes() {
        DownloadItem a = dao.insertDownloadTask(item("https://files.example/a.wav", "tagA"));
        DownloadItem b = dao.insertDownloadTask(item("https://files.example/b.wav", "tagA"));
        dao.insertDownloadTask(item("https://files.example/c.wav", "tagB"));
        dao.insertDownloadTask(item("https://files.example/d.wav", "tagB"));

        a.setProgressStatus(100);
        a.setOutputName("done.wav");
        // updateDownloadTask returns the number of rows changed, 1 here. b shares a's tag yet
        // keeps progress 30, so the update matches on task id only.
        assertEquals(1, dao.updateDownloadTask(a));
        DownloadItem read = dao.queryDownloadTaskById(a.getTaskId());
        assertEquals(100, read.getProgressStatus());
        assertEquals("done.wav", read.getOutputName());
        assertEquals(30, dao.queryDownloadTaskById(b.getTaskId()).getProgressStatus());

        dao.deleteByTaskId(a.getTaskId());
        assertNull(dao.queryDownloadTaskById(a.getTaskId()));
        assertEquals(3, dao.queryAll().size());
        // Three rows remain after a is removed; deleting tagB removes c and d and leaves b alone.
        dao.deleteByUrlTag("tagB");
        List<DownloadItem> left = dao.queryAll();
        assertEquals(1, left.size());
        assertEquals(b.getTaskId(), left.get(0).getTaskId());
    }

    private static DownloadItem item(String url, String tag) {
        DownloadItem item = new DownloadItem();
        item.setUrl(url);
        item.setUrlTag(tag);
        item.setSourceType(2);
        item.setQualityLabel("720p");
        item.setFileSize(4096L);
        item.setBitrate("128k");
        item.setFrequency("44100");
        item.setOutputFilePath("/downloads/out");
        item.setOutputName(url.substring(url.lastIndexOf('/') + 1));
        item.setProgressStatus(30);
        return item;
    }
}
