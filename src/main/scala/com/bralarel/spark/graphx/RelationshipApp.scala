/*
 * Loads people and their relations from two space-separated text files into a GraphX graph on a
 * local Spark context. It then collects every vertex and edge to the driver and copies them into a
 * GraphStream window, stopping the context after display is called.
 */
package com.bralarel.spark.graphx

import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import org.apache.spark.graphx._
import org.graphstream.graph.implementations.{AbstractEdge, SingleGraph, SingleNode}

/**
 * 构建人物关系图
 */
object RelationshipApp {
  def main(args: Array[String]) {
    System.setProperty("hadoop.home.dir", "D:\\softs\\developer\\apache\\yarn-tutorial\\hadoop-2.9.2")
     
    val conf = new SparkConf().setAppName("GraphX").setMaster("local")
    val sc = new SparkContext(conf)
    
    val path1 = "src/main/resource/graph/relation/person.txt" //点文件
    val path2 = "src/main/resource/graph/relation/social.txt" //边文件
    
    val users = sc.textFile(path1)
                  .map{line => 
                    // A person line is "id name", and the name fills both attribute slots, so "1
                    // Ann" yields (1, ("Ann", "Ann")).
                    val vertexId = line.split(" ")(0).toLong
                    val vertexName = line.split(" ")(1)
                    (vertexId,(vertexName, vertexName))
                  }
    val relationships = sc.textFile(path2)
                          .map{line => 
                            // Social lines run source, relation, destination, so "1 friend 2"
                            // gives Edge(1, 2, "friend").
                            val arr = line.split(" ")
                            Edge(arr(0).toLong, // srcId
                                 arr(2).toLong, // dstId
                                 arr(1))        // attr
                          }	
    // Given to any vertex id that appears only in edges.
    val defaultUser = ("John Doe", "Missing")
    val srcGraph = Graph(users, relationships, defaultUser)
    
    val graphViz:SingleGraph = new SingleGraph("graphDemo")
    
	  graphViz.addAttribute("ui.stylesheet", "url(viz-style)");
	  graphViz.setAttribute("ui.quality");
	  graphViz.setAttribute("ui.antialias");

    for ((id, name ) <- srcGraph.vertices.collect) {
      // The edge endpoints below look nodes up by these string ids.
      val node = graphViz.addNode[SingleNode](id.toString)
      node.addAttribute("ui.label", name._1);
    }
    
    for (Edge(x, y, relation) <- srcGraph.edges.collect) {
      // The edge id joins the source and destination ids with "-", so 1 and 2 give "1-2".
      val edge = graphViz.addEdge[AbstractEdge](s"$x-$y", x.toString, y.toString, true)
      edge.addAttribute("ui.label", relation)
    }
    
    graphViz.display();
    
    sc.stop
  }
}
