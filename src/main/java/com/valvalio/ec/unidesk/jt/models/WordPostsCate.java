package com.valvalio.ec.unidesk.jt.models;

/**
 * 工单类别实体类
 * @Description: 和BaseWordPosts字段一致
 */
public class WordPostsCate extends BaseWordPosts {
}
